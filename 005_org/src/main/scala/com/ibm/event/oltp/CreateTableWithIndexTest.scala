/*
 * Checks that creating a table together with an index through the suite's context reports no
 * error, and that the table read back has the same base schema and exactly one index equal to the
 * one submitted. Its column, table and message texts come from the companion's strings array,
 * which is decoded once when the object initialises.
 */
package com.ibm.event.oltp

import scala.runtime.AbstractFunction0

import org.apache.spark.sql.types._
import org.scalatest.compatible.Assertion

import com.ibm.event.catalog._

@SerialVersionUID(0L)
final class CreateTableWithIndexTest(suite: CatalogTestBase)
    extends AbstractFunction0[Assertion] with Serializable {

  import suite.assert
  import CreateTableWithIndexTest.strings

  final def apply(): Assertion = {
    val schema = TableSchema(
      strings(13),
      StructType(Seq(
        StructField(strings(7), LongType, nullable = false),
        StructField(strings(12), LongType, nullable = false),
        StructField(strings(2), LongType, nullable = false),
        StructField(strings(6), LongType, nullable = false))),
      Seq(strings(1)),
      Seq(strings(1), strings(10)))

    val index = IndexSpecification(
      strings(0), schema, Seq(strings(1)),
      Seq(SortSpecification(strings(10), ColumnOrder.AscendingNullsFirst)))

    // createTableWithIndex returns an Option that must be empty to pass; a defined value is
    // interpolated into the failure message.
    val tableCreationResult = suite.context.createTableWithIndex(schema, index)
    assert(
      tableCreationResult.isEmpty,
      StringContext(strings(14), "").s(tableCreationResult.getOrElse(new DefaultFailureMessage(this)())))

    val table = suite.context.getTable(strings(16))
    val retrievedSchema = table.toBaseTableSchema
    assert(
      retrievedSchema == schema,
      StringContext(strings(20), strings(17), "").s(retrievedSchema, schema))

    // head below runs only after this assertion has confirmed exactly one index.
    assert(
      table.tableIndexes.length == 1,
      StringContext(strings(11), "").s(table.tableIndexes.length))
    val retrievedIndex = table.tableIndexes.head
    assert(
      retrievedIndex == index,
      StringContext(strings(9), strings(18), "").s(retrievedIndex, index))
  }

}

object CreateTableWithIndexTest {
  private val strings: Array[String] = {
    // Character k is XORed with seed ^ keys(k % 7), so for example position 8 reuses keys(1).
    val keys = Array(7, 104, 68, 70, 1, 65, 41)
    val ss = new Array[String](23)
    var i = 0
    // Each block is a run of encoded chunks; every chunk after the first is preceded by its length.
    def decodeBlock(encoded: String, firstLength: Int, seed: Int): Unit = {
      var start = 0
      var length: Int = firstLength
      var more = true
      while (more) {
        val chars = encoded.substring(start, start + length).toCharArray
        var k = 0
        while (k < chars.length) {
          chars(k) = (chars(k) ^ (seed ^ keys(k % keys.length))).toChar
          k += 1
        }
        // i lives outside decodeBlock, so the second call keeps filling ss after the first call's
        // entries.
        ss(i) = new String(chars).intern()
        i += 1
        start += length
        if (start < encoded.length) {
          // The character after a chunk gives the next chunk's length as its code value and is
          // then skipped.
          length = encoded.charAt(start)
          start += 1
        } else {
          more = false
        }
      }
    }
    decodeBlock("", 8, 14)
    decodeBlock("", 6, 17)
    ss
  }
}
