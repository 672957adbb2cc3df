/*
 * Exposes a JMX control point, registered under a fixed name, that paces and pauses an iterating
 * loop and adjusts one log4j logger. The loop is expected to call iterationStart at the top of
 * each pass and iterationComplete at the end. iterationComplete sleeps out the rest of
 * iterationFreqTime unless startNextIteration wakes it early. A pending pause request makes it
 * block until startNextIteration releases it. The pause handshake uses a request/ack latch pair
 * guarded by this object's monitor.
 */
package com.ibm.event.rollup

import java.lang.management.ManagementFactory
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import scala.util.control.Exception._

import org.apache.log4j.{Level, LogManager, Logger}

class Controller(@scala.beans.BeanProperty var iterationFreqTime: Long) extends ControllerMBean {

  val mbeanServer = ManagementFactory.getPlatformMBeanServer
  val objectName = new javax.management.ObjectName("com.ibm.event.rollup:name=Controller")
  // Drops any earlier registration under the same name first, since registerMBean would otherwise
  // fail with an already-exists error; a missing registration is ignored.
  ignoring (classOf[javax.management.InstanceNotFoundException]) {
    mbeanServer.unregisterMBean(objectName)
  }
  mbeanServer.registerMBean(this, objectName) 

  @scala.beans.BeanProperty 
  @volatile var iterationState:String = _
  private var iterationStartTime:Long = _
  private val iterationCounter = new AtomicInteger()

  @volatile private var sleepCountDown:CountDownLatch = _
  @volatile private var pauseSignalReq:CountDownLatch = _
  @volatile private var pauseSignalAck:CountDownLatch = _

  iterationState = "WAKE"
  iterationStartTime = 0
  sleepCountDown = new CountDownLatch(1)
  pauseSignalReq = null
  pauseSignalAck = null

  def getIterationCount() = iterationCounter.get

  def pauseAfterIteration():Unit = {
    // Releases any earlier caller's request latch before replacing both latches, so an older
    // waiter is not stranded.
    val ack = synchronized {
      if (pauseSignalReq != null)
        pauseSignalReq.countDown 

      pauseSignalReq = new CountDownLatch(1)
      pauseSignalAck = new CountDownLatch(1)
      pauseSignalAck
    }

    // Block until the request is handled
    ack.await
  }

  def startNextIteration():Unit = {
    // if it is running no effect, otherwise next iteration start
    sleepCountDown.countDown

    // clear the pauseSignal
    if (pauseSignalReq != null)
      pauseSignalReq.countDown
  }

  /**
   * Waits for the running iteration to finish, then releases the request at once so the loop goes
   * straight on to its timed sleep.
   */
  def waitOnIteration():Unit = {
    pauseAfterIteration

    // clear the pauseSignal
    pauseSignalReq.countDown
  }

  def iterationStart(): Unit = {
    iterationStartTime = System.currentTimeMillis
    iterationCounter.incrementAndGet
  }

  def iterationComplete() = {
    iterationState = "SLEEP"

    // A fresh latch for each sleep, so a startNextIteration made before this point does not
    // shorten this sleep.
    sleepCountDown = new CountDownLatch(1)

    val (ack, req) = synchronized { (pauseSignalAck, pauseSignalReq) }
    if (ack != null) {
      ack.countDown
      req.await
    }

    // Example: with a frequency of 60000 and a pass that took 15000 ms, the loop sleeps 45000 ms;
    // a negative result makes await return immediately.
    val pollTime = iterationFreqTime - (System.currentTimeMillis - iterationStartTime)
    sleepCountDown.await(pollTime, TimeUnit.MILLISECONDS) 

    iterationState = "WAKE"
  }

  def getLoggers: Seq[Logger] = {
    val javaLoggers = LogManager.getCurrentLoggers
    val rootLogger = Logger.getRootLogger

    // Prepends while draining the enumeration, so the root logger ends up last.
    def gather(ls:List[Logger]):List[Logger] = {
      if (javaLoggers.hasMoreElements) 
        gather(javaLoggers.nextElement.asInstanceOf[Logger] :: ls)
      else
        ls
    }
    gather(rootLogger :: Nil)
  }

  /**
   * Returns "null" both when no logger named com.ibm.event exists and when its level is unset.
   */
  def getEventLogLevel(): String = {
    getLoggers.foreach{ logger => 
      if (logger.getName == "com.ibm.event") 
        return (String.valueOf(logger.getLevel))
    }
    "null"
  }
  
  /**
   * An unrecognised name is mapped by Level.toLevel to DEBUG.
   */
  def setEventLogLevel(l:String) = {
    getLoggers.foreach{ logger => 
      if (logger.getName == "com.ibm.event") 
        logger.setLevel(Level.toLevel(l))
    }
    ()
  }
}

trait ControllerMBean {
  def getIterationState():String
  def getIterationFreqTime():Long 
  def setIterationFreqTime(v:Long):Unit 
  def getIterationCount():Int 
  def pauseAfterIteration():Unit 
  def startNextIteration():Unit 
  def waitOnIteration():Unit 
  def getEventLogLevel():String
  def setEventLogLevel(l:String):Unit 
}
