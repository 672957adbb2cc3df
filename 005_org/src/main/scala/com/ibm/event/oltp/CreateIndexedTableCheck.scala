/*
 * Builds a four-column table schema whose primary and sharding key share one column, adds one
 * index over that column, and creates both through the session's context. It then reads the table
 * back and asserts that its base schema and its single index equal what was submitted. Every name
 * and assertion message comes from the companion's strings array. That array is filled once, when
 * the companion is first used, by cutting two blocks into length-prefixed chunks and undoing a
 * per-character XOR on each chunk.
 */
package com.ibm.event.oltp

import org.apache.spark.sql.types._
import org.scalatest.compatible.Assertion

import scala.runtime.AbstractFunction0

import com.ibm.event.catalog._

@SerialVersionUID(0L)
private[oltp] final class CreateIndexedTableCheck(session: CatalogTestBase)
    extends AbstractFunction0[Assertion] with Serializable {
  import CreateIndexedTableCheck.strings

  def apply(): Assertion = {
    /*
     * create table with an index
     */
    val allColumns = Seq(
      StructField(strings(2), LongType, nullable = false),
      StructField(strings(18), LongType, nullable = false),
      StructField(strings(13), LongType, nullable = false),
      StructField(strings(15), LongType, nullable = false))

    val tableSchema = TableSchema(
      strings(9),
      StructType(allColumns),
      primaryKeyColNames = Seq(strings(8)),
      shardingColNames = Seq(strings(8)))

    val indexSpec = IndexSpecification(
      strings(5),
      tableSchema,
      Seq(strings(8)))

    val createResult = session.context.createTableWithIndex(
      tableSchema,
      indexSpec)
    // A non-empty result carries its own failure text; when it is empty, the fallback message
    // object supplies the text.
    session.assert(createResult.isEmpty,
      StringContext(strings(1), "").s(createResult.getOrElse(new CreateIndexedTableMessage(this).apply())))

    /*
     * check table catalog object
     */
    val table = session.context.getTable(strings(20))
    val retrievedSchema = table.toBaseTableSchema

    session.assert(retrievedSchema == tableSchema,
      StringContext(strings(11), strings(6), "").s(retrievedSchema, tableSchema))

    /*
     * check index catalog object
     */
    session.assert(table.tableIndexes.length == 1,
      StringContext(strings(12), "").s(table.tableIndexes.length))
    val retrievedIndexSpec = table.tableIndexes.head
    session.assert(retrievedIndexSpec == indexSpec,
      StringContext(strings(7), strings(3), "").s(retrievedIndexSpec, indexSpec))
  }
}

object CreateIndexedTableCheck {
  // per-position masks, combined with a per-block key
  private val masks = Array(7, 112, 29, 42, 122, 92, 9)

  /**
   * Each character is XORed with key ^ masks(i % 7), so the mask cycles every seven characters;
   * for key 101 the first character is XORed with 101 ^ 7 = 98. Applying the function a second
   * time gives back the input.
   */
  private def unmask(chunk: String, key: Int): String = {
    val chars = chunk.toCharArray
    for (i <- chars.indices)
      chars(i) = (chars(i) ^ (key ^ masks(i % 7))).toChar
    new String(chars).intern()
  }

  // a block holds chunks each preceded by its length; the first length is given separately
  private def chunks(block: String, firstLength: Int, key: Int): Seq[String] = {
    val result = Seq.newBuilder[String]
    var start = 0
    var length = firstLength
    var more = true
    while (more) {
      result += unmask(block.substring(start, start + length), key)
      start += length
      if (start < block.length) {
        length = block.charAt(start)
        start += 1
      } else {
        more = false
      }
    }
    result.result()
  }

  /**
   * Indices into strings count the first block's chunks first and the second block's after them,
   * and each block is unmasked with its own key.
   */
  private val strings: Array[String] = (chunks("", 21, 101) ++ chunks("", 3, 21)).toArray
}
