package com.ibm.event.oltp

import com.ibm.event.catalog._

import org.apache.spark.sql.types._
import org.scalatest.compatible.Assertion

import TableIndexSchemaTest.strings

class TableIndexSchemaTest(suite: CatalogTestSuite) extends (() => Assertion) with Serializable {
  override def apply(): Assertion = {
    // base table with a composite primary key
    val baseTableSchema = TableSchema(
      tableName = strings(15),
      schema = StructType(Seq(StructField(strings(13),LongType,false),
                                       StructField(strings(2),LongType,false),
                                       StructField(strings(11),LongType,false),
                                       StructField(strings(10),LongType,false))),
      shardingColumns = Seq(strings(14)),
      pkColumns = Seq(strings(14), strings(4)))

    // index on the sharding column, sorted by the second key column
    val indexSpecification = IndexSpecification(
      indexName = strings(6),
      tableSchema = baseTableSchema,
      equalColumns = Seq(strings(14)),
      sortColumns = Seq(SortSpecification(strings(4), ColumnOrder.AscendingNullsFirst)))

    // create the table and index
    val result = suite.catalog.createTableWithIndex(baseTableSchema, indexSpecification)
    suite.assert(result.isEmpty, s"${strings(9)}${result.getOrElse(CreateTableFailureMessage2.message)}")

    // retrieve the base table and check schema
    val table = suite.catalog.getTable(strings(20))
    val actualTableSchema = table.toBaseTableSchema
    suite.assert(actualTableSchema == baseTableSchema,
      s"${strings(18)}$actualTableSchema${strings(7)}$baseTableSchema")

    // retrieve the created index and check schema
    suite.assert(table.tableIndexes.length == 1,
      s"${strings(19)}${table.tableIndexes.length}")
    val actualIndexSpecification = table.tableIndexes.head
    suite.assert(actualIndexSpecification == indexSpecification,
      s"${strings(21)}$actualIndexSpecification${strings(22)}$indexSpecification")
  }
}

object TableIndexSchemaTest {
  private val strings = Array(
    "&N7_RH4B",
    "DY%T",
    "t\u001B;8Oj",
    "8)\u001E2\u000E\t",
    "X`AI,;N[|%",
    "\u0006?\u0017IL^m32\u001A=",
    "lXCVsXJKSff",
    "NrOEmJGzQRX",
    "&.L-+G ^A/,EK?\\ .C/_'MCC{",
    "FNhYSMnnVPg",
    "yHOexpCcydZ",
    "v0+%\u001688hU\u0011\u001D*w\\:,",
    "BMttgxTtMdB",
    "1[\u0018=6\u0019^<I\u001C\u001B7\u000B\t\u0000<\u001A",
    "TJAxcjjEYJQ",
    "'eCewy/zT&QR``!% ",
    "e\u0015\u001AvO",
    "\nK,i%I\u000F%J#",
    "\u001C\"bEYZ=N\"\u0015LVt<Pa[",
    ";,\u0002gid",
    "l\u0006cKN+\u000E\\\u001D\u001F>^",
    "uU\\vowt\nt\t[",
    "jW8>BgIca)+:'0bY/7n."
  )
}
