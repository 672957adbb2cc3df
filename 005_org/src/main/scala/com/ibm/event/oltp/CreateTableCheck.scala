/*
 * Builds a four-column table schema whose primary and sharding key share one column, creates the
 * table through the session's context, then reads it back and asserts that the retrieved base
 * schema equals the submitted one. Column, table and message strings come from the companion's
 * strings array. That array is built once by splitting two blocks into length-prefixed chunks and
 * XORing each character with its block's key combined with a mask that cycles every seven
 * characters.
 */
package com.ibm.event.oltp

import org.apache.spark.sql.types._
import org.scalatest.compatible.Assertion

import scala.runtime.AbstractFunction0

import com.ibm.event.catalog.TableSchema

@SerialVersionUID(0L)
private[oltp] final class CreateTableCheck(session: CatalogTestBase)
    extends AbstractFunction0[Assertion] with Serializable {
  import CreateTableCheck.strings

  def apply(): Assertion = {
    /*
     * create table
     */
    val allColumns = Seq(
      StructField(strings(8), LongType, false),
      StructField(strings(1), LongType, false),
      StructField(strings(10), LongType, false),
      StructField(strings(11), LongType, false))

    val tableSchema = TableSchema(
      strings(6),
      StructType(allColumns),
      pkColumns = Seq(strings(5)),
      shardingColumns = Seq(strings(5)))

    val createResult = session.context.createTable(tableSchema)
    // An empty result means the create succeeded; otherwise its content becomes the failure text,
    // and the fallback message object covers the empty case.
    session.assert(createResult.isEmpty,
      StringContext(strings(0), "").s(createResult.getOrElse(new CreateTableMessage(this).apply())))

    /*
     * check table catalog object
     */
    val retrievedSchema = session.context.getTable(strings(2)).toBaseTableSchema
    session.assert(retrievedSchema == tableSchema,
      StringContext(strings(9), strings(3), "").s(retrievedSchema, tableSchema))
  }
}

object CreateTableCheck {
  // per-position masks, combined with a per-block key
  private val masks = Array(60, 20, 105, 39, 10, 10, 101)

  /**
   * For key 18 the first character is XORed with 18 ^ 60 = 46; the eighth character reuses
   * masks(0).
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
   * strings lists the chunks of the key-18 block first, then those of the key-69 block.
   */
  private val strings: Array[String] = (chunks("", 14, 18) ++ chunks("", 7, 69)).toArray
}
