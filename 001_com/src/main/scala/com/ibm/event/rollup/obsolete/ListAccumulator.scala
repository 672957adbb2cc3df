/*
 * Spark accumulator that gathers strings from tasks into one buffer, appending each added list and
 * each merged accumulator's contents in arrival order; value returns them as an immutable list.
 */
package com.ibm.event.rollup.obsolete

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.util.AccumulatorV2

class ListAccumulator extends AccumulatorV2[List[String], List[String]] {

  val arrBuffer = new ArrayBuffer[String]()

  override def isZero: Boolean = {
    arrBuffer.isEmpty
  }

  override def add(list: List[String]): Unit = {
    this.arrBuffer ++= list
  }

  /**
   * Merging is defined only with another ListAccumulator; any other implementation raises a
   * RuntimeException.
   */
  override def merge(other: AccumulatorV2[List[String], List[String]]): Unit = {
    other match {
      case o: ListAccumulator =>
        this.arrBuffer ++= o.arrBuffer
      case _ => throw new RuntimeException(
        s"cannot merge ListAccumulator with ${other.getClass}")
    }
  }

  override def reset(): Unit = {
    arrBuffer.clear()
  }

  /**
   * The copy gets its own buffer holding the same elements, so later adds to either do not affect
   * the other.
   */
  override def copy(): AccumulatorV2[List[String], List[String]] = {
    val ret = new ListAccumulator
    ret.arrBuffer ++= this.arrBuffer
    ret
  }

  override def value: List[String] = {
    arrBuffer.toList
  }

}
