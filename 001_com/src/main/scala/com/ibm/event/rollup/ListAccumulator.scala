/*
 * Gathers strings from Spark tasks into one list by appending each added list, and each merged
 * accumulator's buffer, to a single buffer, keeping duplicates in arrival order.
 */
package com.ibm.event.rollup

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.util.AccumulatorV2

class ListAccumulator extends AccumulatorV2[List[String], List[String]] {

  val arrBuffer = new ArrayBuffer[String]()

  override def isZero: Boolean = arrBuffer.isEmpty

  override def add(list: List[String]): Unit = {
    arrBuffer ++= list
  }

  override def merge(other: AccumulatorV2[List[String], List[String]]): Unit = other match {
    case otherListAccumulator: ListAccumulator =>
      arrBuffer ++= otherListAccumulator.arrBuffer
    case _ =>
      throw new RuntimeException(s"cannot merge ListAccumulator with ${other.getClass}")
  }

  override def reset(): Unit = {
    arrBuffer.clear
  }

  override def copy(): AccumulatorV2[List[String], List[String]] = {
    val ret = new ListAccumulator
    // The copy gets its own buffer filled with the current items, so later adds to either do not
    // change the other.
    ret.arrBuffer ++= arrBuffer
    ret
  }

  override def value: List[String] = arrBuffer.toList
}
