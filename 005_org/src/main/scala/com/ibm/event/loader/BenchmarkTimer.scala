/*
 * Each method forwards its arguments unchanged to the TimerBackend member of the same name and
 * returns that result, so callers depend only on this object.
 */
package com.ibm.event.loader

import java.io.File

import scala.io.Codec

object BenchmarkTimer {

    def lastElapsed() : Double = TimerBackend.lastElapsed

    def loadFile(file : File) : Tuple2[Double, Double] = TimerBackend.loadFile(file)

    def process(fn : String, numOfCores : Int, meanServiceTime : Double) : Int = TimerBackend.process(fn, numOfCores, meanServiceTime)

    def lastRate() : Double = TimerBackend.lastRate

    def lastTotal() : Double = TimerBackend.lastTotal

    def reset() : Unit = TimerBackend.reset()

    /**
     * Because fun is by-name, it is evaluated inside TimerBackend.measure rather than before the
     * call.
     */
    def measure[R](fun: => R) : Tuple2[R, Double] = TimerBackend.measure[R](fun)

    def getCodec() : Codec = TimerBackend.getCodec
}
