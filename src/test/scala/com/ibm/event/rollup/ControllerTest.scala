/*
 * Exercises the roll-up Controller and Metrics through the platform MBean server, reading and
 * invoking them by the JMX names they register on construction. A worker thread runs one iteration
 * so the test can watch it reach SLEEP and wake it through startNextIteration. Metrics' counters
 * are fed directly and read back as attributes.
 */
package com.ibm.event.rollup

import java.lang.management.ManagementFactory
import javax.management.ObjectName

import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

@RunWith(classOf[JUnitRunner])
class ControllerTest extends FlatSpec with Matchers {

  /**
   * The platform server is shared by the whole JVM, so each new Controller or Metrics registers
   * under these fixed names.
   */
  private val server = ManagementFactory.getPlatformMBeanServer
  private val controllerName = new ObjectName("com.ibm.event.rollup:name=Controller")
  private val metricsName = new ObjectName("com.ibm.event.rollup:name=Metrics")

  "The roll-up Controller" should "be driven over JMX: the next iteration cuts the sleep short" in {
    // A 600000 ms frequency would keep the worker asleep for ten minutes unless startNextIteration
    // cuts the sleep short.
    val controller = new Controller(600000L)
    val worker = new Thread(new Runnable {
      def run(): Unit = {
        controller.iterationStart()
        controller.iterationComplete()
      }
    })
    worker.start()
    // Busy-waits in 10 ms steps until the worker reports SLEEP.
    while (server.getAttribute(controllerName, "IterationState") != "SLEEP") Thread.sleep(10)
    // the state turns to SLEEP one statement before the sleep begins
    Thread.sleep(200)
    server.getAttribute(controllerName, "IterationCount") shouldBe 1
    server.invoke(controllerName, "startNextIteration", Array(), Array())
    // join waits at most 10 seconds, so a worker still alive means the sleep was not cut short.
    worker.join(10000)
    worker.isAlive shouldBe false
    server.getAttribute(controllerName, "IterationState") shouldBe "WAKE"

    // Setting the attribute over JMX changes the object itself.
    server.setAttribute(controllerName, new javax.management.Attribute("IterationFreqTime", 5000L))
    controller.getIterationFreqTime shouldBe 5000L
    // a second Controller replaces the first under the same name
    val second = new Controller(1L)
    // Reading by name now reaches the second Controller's frequency of 1.
    server.getAttribute(controllerName, "IterationFreqTime") shouldBe 1L
  }

  "The roll-up Metrics" should "answer over JMX" in {
    val metrics = new Metrics
    metrics.setCurrentTableRolled("t1")
    // The elapsed times 40 and 2 add up to 42; completing a roll also makes the table the last one
    // rolled and clears the current one.
    metrics.tableRollComplete(40)
    metrics.setCurrentTableRolled("t2")
    metrics.tableRollComplete(2)
    metrics.incrTableRolledFailure()
    server.getAttribute(metricsName, "NumberOfTablesRolled") shouldBe 2
    server.getAttribute(metricsName, "ElapsedTimeRollingTablesInMS") shouldBe 42L
    server.getAttribute(metricsName, "LastTableRolled") shouldBe "t2"
    server.getAttribute(metricsName, "CurrentTableRolled") shouldBe ""
    server.getAttribute(metricsName, "NumberOfTableRollFailures") shouldBe 1
  }
}
