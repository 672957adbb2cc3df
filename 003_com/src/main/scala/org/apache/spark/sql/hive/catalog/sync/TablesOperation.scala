/*
 * Serves a table-listing metadata request by returning rows that callers insert through
 * addTableRow, rather than rows the operation looks up itself. runInternal only sets the state to
 * FINISHED, and getNextRowSet then hands out batches. Five string columns, labelled with strings
 * rebuilt by the companion object, define both the reported schema and the order of each row's
 * values.
 */
package org.apache.spark.sql.hive.catalog.sync

import org.apache.hive.service.cli.{HiveSQLException, OperationState}
import org.apache.hive.service.cli.operation.GetTablesOperation
import org.apache.hive.service.cli.session.HiveSession
import org.apache.spark.internal.Logging

private[hive] class TablesOperation(session: HiveSession, catalogName: String, schemaName: String, tableName: String,
                                    tableTypes: java.util.List[String]) extends
  GetTablesOperation(session, catalogName, schemaName, tableName, tableTypes) with Logging {

  /**
   * The order of these five columns is the order addTableRow must follow: catalog, schema, table,
   * tableType, remarks.
   */
  private val RESULT_SET_SCHEMA = new org.apache.hive.service.cli.TableSchema()
    .addStringColumn(TablesOperation.constants(7), TablesOperation.constants(4))
    .addStringColumn(TablesOperation.constants(9), TablesOperation.constants(5))
    .addStringColumn(TablesOperation.constants(6), TablesOperation.constants(2))
    .addStringColumn(TablesOperation.constants(8), TablesOperation.constants(0))
    .addStringColumn(TablesOperation.constants(1), TablesOperation.constants(3))

  private val resultRows = org.apache.hive.service.cli.RowSetFactory.create(
    RESULT_SET_SCHEMA, getProtocolVersion, false)

  /**
   * Overridden so that clients receive this class's five-column schema, the same one resultRows
   * was built with.
   */
  override def getResultSetSchema: org.apache.hive.service.rpc.thrift.TTableSchema = RESULT_SET_SCHEMA.toTTableSchema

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

  def addTableRow(catalog: String, schema: String, table: String, tableType: String, remarks: String): Unit = {
    // A remarks value of null is passed straight into the row unchanged.
    resultRows.addRow(Array[AnyRef](catalog, schema, table, tableType, remarks))
  }

  @throws[HiveSQLException]
  override def getNextRowSet(orientation: org.apache.hive.service.cli.FetchOrientation,
                             maxRows: Long): org.apache.hive.service.rpc.thrift.TRowSet = {
    try {
      assertState(OperationState.FINISHED)
      validateDefaultFetchOrientation(orientation)
      // Only orientations that pass validateDefaultFetchOrientation get here. FETCH_FIRST restarts
      // at offset 0.
      if (orientation == org.apache.hive.service.cli.FetchOrientation.FETCH_FIRST) resultRows.setStartOffset(0)
    } catch {
      case e: HiveSQLException =>
        throw e
    }
    resultRows.extractSubset(maxRows.toInt).toTRowSet
  }
}
private[hive] object TablesOperation {
  private val constants = {
    // The seven key bytes cycle by character position. For example, position 9 uses keys(2)
    // because 9 % 7 = 2.
    val keys = Array[Byte](33, 111, 121, 37, 28, 6, 87)
    val ss = new Array[String](10)
    var i = 0
    var s = ""
    var length = "".length
    var c = '*'
    var i1 = -1
    var result: Array[String] = null
    while (result == null) {
      var i2 = 57
      i1 += 1
      var s1 = s.substring(i1, i1 + c)
      var i3 = -1
      var inner = true
      var restart = false
      while (inner) {
        val i4 = i3
        val i6 = i2

        val cs1 = s1.toCharArray
        var i7 = 0
        while (i7 < cs1.length) {
          cs1(i7) = (cs1(i7) ^ (i6 ^ keys(i7 % 7))).toChar
          i7 += 1
        }
        ss(i) = new String(cs1).intern
        i += 1
        i1 += c
        // i4 is -1 while segments are decoded with mask 57, which starts at a preset length of 42.
        // After s is reloaded, mask 48 applies and i4 is 0. Running out of input in that second
        // phase fills result with the ten slots of ss.
        if (i4 == 0) {
          if (i1 < length) c = s.charAt(i1)
          else result = ss
        }
        else {
          if (i1 < length) {
            c = s.charAt(i1)
            restart = true
          }
          else {
            s = ""
            length = "".length
            c = '\n'
            i1 = -1
          }
        }
        if (result != null || restart) inner = false
        else {
          i2 = 48
          i1 += 1
          s1 = s.substring(i1, i1 + c)
          i3 = 0
        }
      }
    }
    result
  }
}
