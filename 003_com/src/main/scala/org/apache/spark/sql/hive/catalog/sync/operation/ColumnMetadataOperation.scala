package org.apache.spark.sql.hive.catalog.sync.operation

import org.apache.hive.service.cli._
import org.apache.hive.service.cli.operation.GetColumnsOperation
import org.apache.hive.service.cli.session.HiveSession
import org.apache.hadoop.hive.serde2.thrift.Type

import org.apache.spark.internal.Logging

// ColumnMetadataOperation extends GetColumnsOperation; its result rows are
// supplied from outside through addColumnRow.
class ColumnMetadataOperation(session: HiveSession, catalogName: String, schemaName: String,
    tableName: String, columnName: String)
    extends GetColumnsOperation(session, catalogName, schemaName, tableName, columnName)
      with Logging {

  import ColumnMetadataOperation._

  private val resultSetSchema = new TableSchema()
      .addPrimitiveColumn(lookupStrings(39), Type.STRING_TYPE, lookupStrings(11))
      .addPrimitiveColumn(lookupStrings(8), Type.STRING_TYPE, lookupStrings(31))
      .addPrimitiveColumn(lookupStrings(28), Type.STRING_TYPE, lookupStrings(37))
      .addPrimitiveColumn(lookupStrings(18), Type.STRING_TYPE, lookupStrings(33))
      .addPrimitiveColumn(lookupStrings(6), Type.INT_TYPE, lookupStrings(26))
      .addPrimitiveColumn(lookupStrings(40), Type.STRING_TYPE, lookupStrings(41))
      .addPrimitiveColumn(lookupStrings(30), Type.INT_TYPE, lookupStrings(25))
      .addPrimitiveColumn(lookupStrings(35), Type.TINYINT_TYPE, lookupStrings(5))
      .addPrimitiveColumn(lookupStrings(21), Type.INT_TYPE, lookupStrings(7))
      .addPrimitiveColumn(lookupStrings(4), Type.INT_TYPE, lookupStrings(12))
      .addPrimitiveColumn(lookupStrings(15), Type.INT_TYPE, lookupStrings(19))
      .addPrimitiveColumn(lookupStrings(2), Type.STRING_TYPE, lookupStrings(14))
      .addPrimitiveColumn(lookupStrings(10), Type.STRING_TYPE, lookupStrings(24))
      .addPrimitiveColumn(lookupStrings(36), Type.INT_TYPE, lookupStrings(45))
      .addPrimitiveColumn(lookupStrings(29), Type.INT_TYPE, lookupStrings(45))
      .addPrimitiveColumn(lookupStrings(44), Type.INT_TYPE, lookupStrings(43))
      .addPrimitiveColumn(lookupStrings(23), Type.INT_TYPE, lookupStrings(1))
      .addPrimitiveColumn(lookupStrings(34), Type.STRING_TYPE, lookupStrings(13))
      .addPrimitiveColumn(lookupStrings(38), Type.STRING_TYPE, lookupStrings(9))
      .addPrimitiveColumn(lookupStrings(42), Type.STRING_TYPE, lookupStrings(22))
      .addPrimitiveColumn(lookupStrings(0), Type.STRING_TYPE, lookupStrings(20))
      .addPrimitiveColumn(lookupStrings(27), Type.SMALLINT_TYPE, lookupStrings(16))
      .addPrimitiveColumn(lookupStrings(3), Type.STRING_TYPE, lookupStrings(17))

  private val resultRows: RowSet = RowSetFactory.create(resultSetSchema, getProtocolVersion, false)

  def addColumnRow(catalog: String, schemaName: String, tableName: String, columnName: String,
    dataType: Int, typeName: String, columnSize: Int, decimalDigits: Int,
    numPrecRadix: Int, nullable: Int, remarks: String, ordinalPosition: Int,
    isNullable: String): Unit = {

    val rowData = Array[AnyRef](
      catalog,
      schemaName,
      tableName,
      columnName,
      Integer.valueOf(dataType),
      typeName,
      Integer.valueOf(columnSize),
      null,
      Integer.valueOf(decimalDigits),
      Integer.valueOf(numPrecRadix),
      Integer.valueOf(nullable),
      remarks,
      null,
      null,
      null,
      null,
      Integer.valueOf(ordinalPosition),
      isNullable,
      null,
      null,
      null,
      null,
      lookupStrings(32)
    )

    resultRows.addRow(rowData)
  }


  @throws[HiveSQLException]
  override def runInternal(): Unit = {
    setState(OperationState.RUNNING)
    try {
      setState(OperationState.FINISHED)
    } catch {
      case e: Exception =>
        setState(OperationState.ERROR)
        throw new HiveSQLException(e)
    }
  }

  @throws[HiveSQLException]
  override def getNextRowSet(orientation: FetchOrientation, maxRows: Long): org.apache.hive.service.rpc.thrift.TRowSet = {
    try {
      assertState(OperationState.FINISHED)
      validateDefaultFetchOrientation(orientation)
      if (orientation.equals(FetchOrientation.FETCH_FIRST)) {
        resultRows.setStartOffset(0L)
      }
    } catch {
      case e: HiveSQLException =>
        throw ColumnMetadataOperation.asHiveException(e)
    }

    resultRows.extractSubset(maxRows.toInt).toTRowSet
  }
}

object ColumnMetadataOperation {
  private def asHiveException(e: HiveSQLException): HiveSQLException = e

  private val lookupStrings: Array[String] = {
    val stringTable = new Array[String](46)
    var count = 0

    // XOR each character with the pass key and a mask chosen by its position
    def decodeChunk(chunk: String, key: Int): String = {
      val value = chunk.toCharArray
      var j = 0
      while (j < value.length) {
        val valueShift = j % 7 match {
          case 0 => 12
          case 1 => 78
          case 2 => 88
          case 3 => 37
          case 4 => 57
          case 5 => 104
          case _ => 77
        }
        value(j) = (value(j) ^ (key ^ valueShift)).toChar
        j = j + 1
      }
      new String(value).intern()
    }

    // every chunk after the first is preceded by a character holding its length
    def decodeList(list: String, firstLength: Int, key: Int): Unit = {
      val listSize = list.length
      var charVal = firstLength
      var runOffset = -1
      var run = true
      while (run) {
        runOffset = runOffset + 1
        stringTable(count) = decodeChunk(list.substring(runOffset, runOffset + charVal), key)
        count = count + 1
        runOffset = runOffset + charVal
        if (runOffset < listSize) {
          charVal = list.charAt(runOffset)
        } else {
          run = false
        }
      }
    }

    decodeList("", '\u000b', 45)
    decodeList("", '\u0011', 101)
    stringTable
  }
}
