/*
 * Spark accumulator that appends each added list of strings to one shared buffer, merges only with
 * another RollupAccumulator and throws for any other type, gives copies their own buffer, and
 * reports its value as a list.
 */
package com.ibm.event.rollup

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.util.AccumulatorV2

class RollupAccumulator extends AccumulatorV2[List[String], List[String]] {

  private val values: ArrayBuffer[String] = new ArrayBuffer()

  def getValues(): ArrayBuffer[String] = values

  def isZero(): Boolean = {
    getValues.isEmpty
  }

  def add(list: List[String]): Unit = {
    getValues ++= list
  }

  def merge(v: AccumulatorV2[List[String], List[String]]): Unit = v match {
    // Merging appends in call order and keeps duplicates, so merging equal contents twice doubles
    // them.
    case other: RollupAccumulator => getValues ++= other.getValues()
    case _ => throw new RuntimeException(
      RollupAccumulator.mismatchPrefix + v.getClass)
  }

  def reset(): Unit = {
    getValues.clear()
  }

  def copy(): AccumulatorV2[List[String], List[String]] = {
    val acc = new RollupAccumulator
    acc.getValues ++= getValues
    acc
  }

  def value: List[String] = getValues.toList

}

object RollupAccumulator {
  private val mismatchPrefix: String = ""
}
