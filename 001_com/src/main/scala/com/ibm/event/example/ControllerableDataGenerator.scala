package com.ibm.event.example

import scala.collection.mutable.HashMap
import scala.util.Random

import org.apache.spark.sql.Row

import com.ibm.event.catalog.TableSchema
import com.ibm.event.rollup.Roller

/**
 * Generates groomed rows of a table (with the roller's begin time and previous RID columns) at a
 * controlled rate of updates. Each (age, probability) pair of probs makes a row, with that
 * probability, a new version of a key first generated age time units earlier; all other rows
 * (age 0, or no keys generated then) get new keys, counted up from startKey.
 */
class ControllerableDataGenerator(startKey: Long, probs: Array[(Int, Double)], schema: TableSchema) {

  private val random = new Random(startKey)
  private var nextKey = startKey
  // the first key and the number of keys first generated at each time
  private val newKeys = new HashMap[Int, (Long, Int)]
  private val pkIndexes = schema.pkColumns.map(schema.schema.fieldIndex).toSet

  private def pickAge(): Int = {
    val p = random.nextDouble()
    var sum = 0.0
    probs.find { case (_, prob) => sum += prob; p < sum }.map(_._1).getOrElse(0)
  }

  def generateRows(time: Int, n: Int): Seq[Row] = {
    val firstNewKey = nextKey
    val rows = (0 until n).map { i =>
      val age = pickAge()
      val key = newKeys.get(time - age) match {
        case Some((first, count)) if age > 0 => first + random.nextInt(count)
        case _ =>
          nextKey += 1
          nextKey - 1
      }
      Row.fromSeq(schema.schema.fields.indices.map { j =>
        val field = schema.schema.fields(j)
        if (field.name == Roller.beginTimeField) (time.toLong << 32) + i
        else if (field.name == Roller.prevTSNField) null
        else if (pkIndexes.contains(j)) DataGenerator.value(field.dataType, key)
        else DataGenerator.value(field.dataType, key + time)
      })
    }
    if (nextKey > firstNewKey) newKeys(time) = (firstNewKey, (nextKey - firstNewKey).toInt)
    rows
  }
}
