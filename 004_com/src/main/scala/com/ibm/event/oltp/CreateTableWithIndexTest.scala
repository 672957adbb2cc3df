/*
 * Checks that a catalog creates a table together with one index and returns both unchanged. apply
 * builds a four-column TableSchema and an IndexSpecification over one column, then passes both to
 * createTableWithIndex. It reads the table back by name and asserts, in turn, that there is no
 * error status, that the base schema is equal, that there is exactly one index, and that this
 * index equals the specification. Column and index names come from the companion's 22-entry
 * decoded string table.
 */
package com.ibm.event.oltp

import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType

import org.scalatest._

import scala.runtime.AbstractFunction0

import com.ibm.event.catalog._

class CreateTableWithIndexTest(suite : CatalogTestSuite) extends AbstractFunction0[Assertion] with Serializable {

  import CreateTableWithIndexTest.strings

  def apply : Assertion = {

    // create a schema
    val tableSchema = TableSchema(
      strings(18),
      StructType(Seq(
        StructField(strings(4), org.apache.spark.sql.types.LongType, false),
        StructField(strings(17), org.apache.spark.sql.types.LongType, false),
        StructField(strings(2), org.apache.spark.sql.types.LongType, false),
        StructField(strings(7), org.apache.spark.sql.types.LongType, false))),
      Seq(strings(9)),
      Seq(strings(9)))

    // create an index
    val indexSpec1 = IndexSpecification(
      strings(20),
      tableSchema,
      Seq(strings(9)))

    // try to create table in catalog
    val status = suite.catalog.createTableWithIndex(tableSchema, indexSpec1)

    suite.assert(status.isEmpty,
      new StringContext(strings(3), "").s(status.getOrElse(new CreateIndexFailureMessage(this).apply)))

    // retrieve the table from catalog
    val table = suite.catalog.getTable(strings(10))

    // check whether the retrieved schema is correct
    val tableSchema2 = table.toBaseTableSchema
    suite.assert(tableSchema2 == tableSchema,
      new StringContext(strings(0), strings(1), "").s(tableSchema2, tableSchema))

    // Checking the count first means head never runs on an empty index list, and it also catches
    // extra indexes.
    suite.assert(table.tableIndexes.length == 1,
      new StringContext(strings(11), "").s(table.tableIndexes.length))
    val tableIndex1 = table.tableIndexes.head

    suite.assert(tableIndex1 == indexSpec1,
      new StringContext(strings(15), strings(12), "").s(tableIndex1, indexSpec1))
  }

}

object CreateTableWithIndexTest {

  // string table, kept as two encoded blobs of length-prefixed chunks
  private val strings : Array[String] = {
    val table = new Array[String](22)
    var count = 0
    // The two blobs decode with keys 12 and 115. After the first chunk, each chunk's length is
    // read from the blob char just before it.
    for ((blob, firstLength, key) <- Seq(("", 0x1d, 12), ("", 8, 115))) {
      var pos = 0
      var length = firstLength
      var more = true
      while (more) {
        table(count) = decode(blob.substring(pos, pos + length), key)
        count += 1
        pos += length
        if (pos < blob.length) {
          length = blob.charAt(pos)
          pos += 1
        } else {
          more = false
        }
      }
    }
    table
  }

  private def decode(chunk : String, key : Int) : String = {
    val chars = chunk.toCharArray
    for (i <- chars.indices) {
      val mask = (i % 7) match {
        case 0 => 115
        case 1 => 71
        case 2 => 8
        case 3 => 112
        case 4 => 123
        case 5 => 82
        case _ => 25
      }
      // The mask cycles over seven values by index and is XORed with the blob's key before being
      // applied to the char.
      chars(i) = (chars(i) ^ (key ^ mask)).toChar
    }
    new String(chars).intern
  }
}
