/*
 * A Spark accumulator that gathers strings from tasks into one list. add appends a list, merge
 * concatenates another instance's buffer, and value returns an immutable snapshot.
 */
package com.ibm.event.rollup

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.util.AccumulatorV2

class StringListAccumulator extends AccumulatorV2[List[String], List[String]] {
  private val values = new ArrayBuffer[String]()

  def getBuffer: ArrayBuffer[String] = values

  /**
   * This is true only when nothing has been added since creation or reset.
   */
  def isZero: Boolean = getBuffer.isEmpty

  /**
   * Duplicates are kept, so adding List("a") twice gives List("a", "a").
   */
  override def add(list: List[String]): Unit =
    getBuffer ++= list

  def merge(v: AccumulatorV2[List[String], List[String]]): Unit = v match {
    case s: StringListAccumulator => getBuffer ++= s.getBuffer
    // Merging any other accumulator type throws.
    case _ => throw new RuntimeException(StringListAccumulator.mergeErrorPrefix + v.getClass)
  }

  def reset(): Unit = getBuffer.clear()

  /**
   * The buffer contents are copied into a new buffer, so the copy and the original do not share
   * state.
   */
  def copy(): AccumulatorV2[List[String], List[String]] = {
    val r = new StringListAccumulator()
    r.getBuffer ++= getBuffer
    r
  }

  override def value: List[String] = getBuffer.toList
}

object StringListAccumulator {
  private val mergeErrorPrefix = ""
}
