/*
 * Builds a four-column table schema and an index specification, asks the suite's context to create
 * both together, then reads the table back and asserts that its base schema and its single index
 * match the request. Every name comes from the strings array, which two decode calls fill once
 * from length-prefixed XOR-encoded text.
 */
package com.ibm.event.oltp

import com.ibm.event.catalog._
import org.apache.spark.sql.types._
import org.scalatest.Assertion

import CreateTableWithIndexTest2.strings

/** Test of table creation with index creation. */
final private class CreateTableWithIndexTest2(suite: CatalogTestSuite)
    extends (() => Assertion) with Serializable {

  def apply: Assertion = {
    val schema = TableSchema(
      strings(10),
      new StructType(Array(
        StructField(strings(22), LongType, nullable = false),
        StructField(strings(14), LongType, nullable = false),
        StructField(strings(21), LongType, nullable = false),
        StructField(strings(11), LongType, nullable = false))),
      Seq(strings(13)),
      Seq(strings(13), strings(8)))

    val specification = IndexSpecification(
      strings(2),
      schema,
      Seq(strings(13)),
      Seq(SortSpecification(strings(8), ColumnOrder.DescendingNullsLast)),
      Seq(strings(0)))

    // None means creation succeeded, and Some carries error text that becomes the failure clue.
    val created = suite.context.createTableWithIndex(schema, specification)
    suite.assert(created.isEmpty,
      StringContext(strings(3), "").s(created.getOrElse(new MissingIndexMessage(this).apply)))

    // Verify table metadata.
    val table = suite.context.getTable(strings(12))

    val baseSchema = table.toBaseTableSchema
    val description = StringContext(strings(23), strings(4), "").s(baseSchema, schema)
    suite.assert(baseSchema == schema, description)

    suite.assert(table.tableIndexes.length == 1,
      StringContext(strings(6), "").s(table.tableIndexes.length))

    // head is reached only after the assertion above has passed, so exactly one index exists here.
    val indexSpecification = table.tableIndexes.head
    val indexDescription =
      StringContext(strings(16), strings(15), "").s(indexSpecification, specification)

    suite.assert(indexSpecification == specification, indexDescription)
  }
}

private object CreateTableWithIndexTest2 {

  private val strings: Array[String] = {
    val result = new Array[String](24)
    // The second call starts at the count returned by the first, so its strings fill the slots
    // that follow the first batch in the 24-entry array.
    var count = decode("", 51, result, 0)
    count = decode("", 1, result, count)
    result
  }

  // Splits the length-prefixed segments and XOR-decodes each one with the key and a position-dependent mask.
  private[this] def decode(encoded: String, key: Int, target: Array[String], start: Int): Int = {
    var count = start
    // The first segment's length is this starting value, and every later segment is preceded by
    // one char whose code gives its length. For example, a char with code 5 means the next five
    // chars form one string.
    var segmentLength = 2
    var position = 0
    var more = true
    while (more) {
      val chars = encoded.substring(position, position + segmentLength).toCharArray
      for (i <- chars.indices)
        chars(i) = (chars(i) ^ (key ^ keyMask(i % 7))).toChar
      target(count) = new String(chars).intern()
      count += 1
      position += segmentLength
      if (position < encoded.length) {
        segmentLength = encoded.charAt(position)
        position += 1
      } else {
        more = false
      }
    }
    // Returns the next free index in target.
    count
  }

  private[this] def keyMask(k: Int) = k match {
    case 0 => 103
    case 1 => 48
    case 2 => 44
    case 3 => 24
    case 4 => 23
    case 5 => 25
    case 6 => 15
  }
}
