/*
 * Checks that a catalog can create a four-column table and return an equal schema when asked for
 * it again. apply builds the TableSchema from names in the companion's decoded string table and
 * calls createTable on the suite's catalog. It asserts that no error status came back, then
 * fetches the table by name and compares the schemas. The assertions run in order, so a failed
 * creation stops the test before the read-back.
 */
package com.ibm.event.oltp

import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType

import org.scalatest._

import scala.runtime.AbstractFunction0

import com.ibm.event.catalog._

class CreateTableTest(suite : CatalogTestSuite) extends AbstractFunction0[Assertion] with Serializable {

  import CreateTableTest.strings

  def apply : Assertion = {

    // create a schema
    val tableSchema = TableSchema(
      strings(7),
      StructType(Seq(
        StructField(strings(14), org.apache.spark.sql.types.LongType, false),
        StructField(strings(10), org.apache.spark.sql.types.LongType, false),
        StructField(strings(6), org.apache.spark.sql.types.LongType, false),
        StructField(strings(2), org.apache.spark.sql.types.LongType, false))),
      Seq(strings(5)),
      Seq(strings(5)))

    // try to create table in catalog
    val status = suite.catalog.createTable(tableSchema)

    // An empty Option means success; otherwise its content goes into the clue. The fallback
    // message text is used only when status is empty.
    suite.assert(status.isEmpty,
      new StringContext(strings(11), "").s(status.getOrElse(new CreateTableFailureMessage(this).apply)))

    // retrieve the table from catalog
    val tableSchema2 = suite.catalog.getTable(strings(9)).toBaseTableSchema

    // check whether the retrieved schema is correct
    suite.assert(tableSchema2 == tableSchema,
      new StringContext(strings(0), strings(8), "").s(tableSchema2, tableSchema))
  }
}

object CreateTableTest {

  // string table, kept as two encoded blobs of length-prefixed chunks
  private val strings : Array[String] = {
    val table = new Array[String](16)
    var count = 0
    // Each entry is (blob, first chunk length, XOR key). After each chunk, the next char of the
    // blob holds the following chunk's length. Decoded chunks fill the 16-slot table in order
    // across both blobs.
    for ((blob, firstLength, key) <- Seq(("", 0x1d, 72), ("", 2, 60))) {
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
        case 0 => 45
        case 1 => 48
        case 2 => 26
        case 3 => 63
        case 4 => 15
        case 5 => 102
        case _ => 82
      }
      chars(i) = (chars(i) ^ (key ^ mask)).toChar
    }
    new String(chars).intern
  }
}
