/*
 * Exposes a table-type listing as a Hive operation whose rows come from outside. Callers add them
 * through addTableTypeRow, runInternal just marks the operation FINISHED, and getNextRowSet
 * returns batches after checking that state and the fetch orientation. The single column's labels
 * are strings the companion object rebuilds at load time.
 */
package org.apache.spark.sql.hive.catalog.sync

import org.apache.hive.service.cli.OperationState
import org.apache.hive.service.cli.operation.GetTableTypesOperation
import org.apache.hive.service.cli.session.HiveSession
import org.apache.spark.internal.Logging

private[hive] class TableTypesOperation(session: HiveSession) extends GetTableTypesOperation(session) with Logging {
  /**
   * A single string column, so each row built by addTableTypeRow carries exactly one value.
   */
  private val RESULT_SET_SCHEMA = new org.apache.hive.service.cli.TableSchema()
    .addStringColumn(TableTypesOperation.constants(1), TableTypesOperation.constants(0))

  private val resultRows = org.apache.hive.service.cli.RowSetFactory.create(
    RESULT_SET_SCHEMA, getProtocolVersion, false)

  @throws[org.apache.hive.service.cli.HiveSQLException]
  override def runInternal(): Unit = {
    setState(OperationState.RUNNING)

    try {
      setState(OperationState.FINISHED)
    } catch {
      case e: Exception =>
        setState(OperationState.ERROR)
        throw new org.apache.hive.service.cli.HiveSQLException(e)
    }
  }

  def addTableTypeRow(tableType: String): Unit = {
    resultRows.addRow(Array[AnyRef](tableType))
  }

  @throws[org.apache.hive.service.cli.HiveSQLException]
  override def getNextRowSet(orientation: org.apache.hive.service.cli.FetchOrientation,
                             maxRows: Long): org.apache.hive.service.rpc.thrift.TRowSet = {
    try {
      assertState(OperationState.FINISHED)
      validateDefaultFetchOrientation(orientation)
      // FETCH_FIRST resets the start offset to 0 before extractSubset takes at most maxRows rows.
      if (orientation == org.apache.hive.service.cli.FetchOrientation.FETCH_FIRST) resultRows.setStartOffset(0)
    } catch {
      case e: org.apache.hive.service.cli.HiveSQLException =>
        throw e
    }
    resultRows.extractSubset(maxRows.toInt).toTRowSet
  }
}

private[hive] object TableTypesOperation {
  /**
   * Decodes two strings. The first segment is 16 characters long, and each later length is the
   * character after the previous segment. Every character is XORed with 65 combined with
   * keys(position % 7), so position 8 uses keys(1). The loop stops when i1 passes the end of s.
   */
  private val constants = {
    val keys = Array[Byte](99, 57, 27, 17, 127, 97, 71)
    val ss = new Array[String](2)
    var i = 0
    var s = ""
    var length = "".length
    var c = '\u0010'
    var i1 = -1
    var result: Array[String] = null
    while (result == null) {
      i1 += 1;
      val s1 = s.substring(i1, i1 + c)

      val cs1 = s1.toCharArray
      val i2 = 65
      var i3 = 0
      while (i3 < cs1.length) {
        cs1(i3) = (cs1(i3) ^ (i2 ^ keys(i3 % 7))).toChar
        i3 += 1
      }
      ss(i) = new String(cs1).intern
      i += 1
      i1 += c
      if (i1 < length) c = s.charAt(i1)
      else result = ss
    }
    result
  }
}
