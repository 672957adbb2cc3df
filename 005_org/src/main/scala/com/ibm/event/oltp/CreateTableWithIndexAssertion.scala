/*
 * Checks that a table created together with an index round-trips through the metastore. apply
 * builds a schema of four LongType columns and an index specification, and creates both in one
 * call on suite.eventContext, which must already be set. It then reads the table back and asserts
 * three things: the base schema equals the one sent, there is exactly one index, and that index
 * equals the one sent. Every name, assertion text and source position string comes from a 24-entry
 * table that the companion decodes on first use.
 */
package com.ibm.event.oltp

import com.ibm.event.catalog.ColumnOrder.DescendingNullsLast
import com.ibm.event.catalog.{IndexSpecification, SortSpecification, TableSchema}

import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.scalactic.{Bool, Prettifier}
import org.scalactic.source.Position
import org.scalatest.compatible.Assertion

final private class CreateTableWithIndexAssertion(suite: CatalogTestBase) extends (() => Assertion) {

  override def apply(): Assertion = {

    // All four columns are non-nullable longs; entry 23 is both the only sharding column and the
    // first primary-key column, with entry 17 as the second key column.
    val tableSchema = TableSchema(
      tableName = CreateTableWithIndexAssertion.literals(15),
      schema = StructType(fields = Array(
        StructField(
          name = CreateTableWithIndexAssertion.literals(1),
          dataType = LongType,
          nullable = false),
        StructField(
          name = CreateTableWithIndexAssertion.literals(8),
          dataType = LongType,
          nullable = false),
        StructField(
          name = CreateTableWithIndexAssertion.literals(20),
          dataType = LongType,
          nullable = false),
        StructField(
          name = CreateTableWithIndexAssertion.literals(21),
          dataType = LongType,
          nullable = false))),
      shardingColumns = Seq(CreateTableWithIndexAssertion.literals(23)),
      pkColumns = Seq(
        CreateTableWithIndexAssertion.literals(23),
        CreateTableWithIndexAssertion.literals(17)
      ))

    // The index is tied to the same schema object, gets entry 23 in its first column list, sorts
    // entry 17 in descending order with nulls last, and gets entry 3 in its last list.
    val index = IndexSpecification(
      CreateTableWithIndexAssertion.literals(11),
      tableSchema,
      Seq(CreateTableWithIndexAssertion.literals(23)),
      Seq(SortSpecification(
        CreateTableWithIndexAssertion.literals(17),
        DescendingNullsLast)),
      Seq(CreateTableWithIndexAssertion.literals(3)))

    {
      // create table with index specification
      // is expected to be successful
      val scalaTableWithIndex = suite.eventContext.createTableWithIndex(tableSchema, index)
      // Passes only when createTableWithIndex returns an empty Option. The clue string shows the
      // Option's content, or MissingTableMessage's text when it is empty; the clue is built before
      // the check runs.
      suite.assertionsHelper.macroAssert(Bool.unaryMacroBool(
        scalaTableWithIndex,
        CreateTableWithIndexAssertion.literals(6),
        scalaTableWithIndex.isEmpty,
        Prettifier.default
      ) ,
        s"${CreateTableWithIndexAssertion.literals(5)}${scalaTableWithIndex.getOrElse(new MissingTableMessage(this).apply)}",
        Prettifier.default,
        Position(CreateTableWithIndexAssertion.literals(10), CreateTableWithIndexAssertion.literals(7), 120))
    }

    {
      // The table is read back by entry 2 rather than the tableName entry 15, so the checks below
      // are only meaningful if both entries name the same table.
      val tableFromMetaStore = suite.eventContext.getTable(CreateTableWithIndexAssertion.literals(2))
      // The fetched table is converted to its base schema so it can be compared with == to
      // tableSchema.
      val tableSchemaFromMetaStore = tableFromMetaStore.toBaseTableSchema
      // table schema from metastore should be equal to the created table
      suite.assertionsHelper.macroAssert(Bool.binaryMacroBool(
        tableSchemaFromMetaStore,
        CreateTableWithIndexAssertion.literals(18),
        tableSchema,
        tableSchemaFromMetaStore == tableSchema,
        Prettifier.default
      ) ,
        s"${CreateTableWithIndexAssertion.literals(14)}$tableSchemaFromMetaStore${CreateTableWithIndexAssertion.literals(19)}$tableSchema",
        Prettifier.default,
        Position(CreateTableWithIndexAssertion.literals(0), CreateTableWithIndexAssertion.literals(12), 127))

      // If the count is not 1, macroAssert throws, so the call to head below is never reached on
      // an empty list.
      val indexesFromMetaStore = tableFromMetaStore.tableIndexes
      // the table should have exactly one index from metastore
      suite.assertionsHelper.macroAssert(Bool.lengthSizeMacroBool(
        indexesFromMetaStore,
        CreateTableWithIndexAssertion.literals(16),
        indexesFromMetaStore.length,
        1,
        Prettifier.default
      ) ,
        s"${CreateTableWithIndexAssertion.literals(4)}${tableFromMetaStore.tableIndexes.length}",
        Prettifier.default,
        Position(CreateTableWithIndexAssertion.literals(0), CreateTableWithIndexAssertion.literals(12), 129))

      val indexFromMetaStore = tableFromMetaStore.tableIndexes.head
      // index should be equal to the index from metastore
      suite.assertionsHelper.macroAssert(Bool.binaryMacroBool(
        indexFromMetaStore,
        CreateTableWithIndexAssertion.literals(9),
        index, indexFromMetaStore == index,
        Prettifier.default
      ) ,
        s"${CreateTableWithIndexAssertion.literals(22)}$indexFromMetaStore${CreateTableWithIndexAssertion.literals(13)}$index",
        Prettifier.default,
        Position(CreateTableWithIndexAssertion.literals(0), CreateTableWithIndexAssertion.literals(12), 132))
    }
  }
}

private object CreateTableWithIndexAssertion {
  /**
   * Fills 24 entries from two encoded strings read in turn. Each string is a run of segments, and
   * each segment is preceded by a one-character length, except the first segment, whose length is
   * the starting value of c.
   */
  private val literals = {
    val values = new Array[String](24)
    var i = 0
    var string = ""
    var length = string.length
    // The first segment of the first string is 21 characters long.
    var c: Char = 21
    var offset = -1
    // key is 93 while the first string is read and becomes 53 for the second.
    var key = 93
    var secondTable = false
    var finished = false
    do {
      offset = offset + 1
      val array = string.substring(offset, offset + c).toCharArray
      var index = 0
      while (index < array.length) {
        // The mask is key XOR a value picked by index % 7, so the pattern repeats every 7
        // characters of each entry; for example, index 3 in the first string uses 93 ^ 7.
        array(index) = (array(index).toInt ^ (key ^ {
          (index % 7: @annotation.switch) match {
            case 0 =>
              38
            case 1 =>
              6
            case 2 =>
              39
            case 3 =>
              7
            case 4 =>
              69
            case 5 =>
              62
            case _ =>
              76
          }
        })).toChar
        index = index + 1
      }
      values(i) = new String(array).intern()
      i = i + 1
      offset = offset + c
      // The character at offset is the next segment's length; the increment at the top of the loop
      // steps past it.
      if (offset < length) {
        c = string.charAt(offset)
      } else if (secondTable) {
        finished = true
      } else {
        // the remaining literals are packed in a second table with another key
        string = ""
        // Resetting offset to -1 makes the next pass start at 0, while i keeps counting, so the
        // second string's entries follow the first string's entries in values.
        length = string.length
        c = 28
        offset = -1
        key = 53
        secondTable = true
      }
    } while (!finished)
    values
  }
}
