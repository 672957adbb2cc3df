/*
 * Exposes a schema-listing metadata request as a Hive operation whose rows are pushed in by the
 * caller rather than computed here. runInternal only moves the state to FINISHED, addSchemaRow
 * fills the row set, and getNextRowSet pages through it. getNextRowSet rejects a fetch made before
 * that state is reached.
 */
package org.apache.spark.sql.hive.catalog.sync

import org.apache.hive.service.cli.{HiveSQLException, OperationState}
import org.apache.hive.service.cli.operation.GetSchemasOperation
import org.apache.hive.service.cli.session.HiveSession
import org.apache.spark.internal.Logging

private[hive] class SchemasOperation(session: HiveSession, catalogName: String, schemaName: String)
  extends GetSchemasOperation(session, catalogName, schemaName) with Logging {

  /**
   * Column labels come from the companion's constants, and this column order decides where each
   * value in an added row must sit.
   */
  private val RESULT_SET_SCHEMA = new org.apache.hive.service.cli.TableSchema()
    .addStringColumn(SchemasOperation.constants(1), SchemasOperation.constants(3))
    .addStringColumn(SchemasOperation.constants(2), SchemasOperation.constants(0))

  private val resultRows = org.apache.hive.service.cli.RowSetFactory.create(
    RESULT_SET_SCHEMA, getProtocolVersion, false)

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

  def addSchemaRow(catalogName: String, schemaName: String): Unit = {
    // Values follow RESULT_SET_SCHEMA's column order, so schemaName goes in the first column and
    // catalogName in the second.
    resultRows.addRow(Array[AnyRef](schemaName, catalogName))
  }

  @throws[HiveSQLException]
  override def getNextRowSet(orientation: org.apache.hive.service.cli.FetchOrientation,
                             maxRows: Long): org.apache.hive.service.rpc.thrift.TRowSet = {
    try {
      assertState(OperationState.FINISHED)
      validateDefaultFetchOrientation(orientation)
      // When the orientation is FETCH_FIRST, the start offset is reset to 0 before the next batch
      // is taken.
      if (orientation == org.apache.hive.service.cli.FetchOrientation.FETCH_FIRST) resultRows.setStartOffset(0)
    } catch {
      case e: HiveSQLException =>
        throw e
    }
    // maxRows is narrowed to Int, which keeps only its low 32 bits.
    resultRows.extractSubset(maxRows.toInt).toTRowSet
  }
}

private[hive] object SchemasOperation {
  /**
   * Built once, when the object initialises. c holds the length of the first segment, and each
   * later length is the character that follows the previous segment. Every XOR-decoded segment is
   * interned into the next of the four slots in ss.
   */
  private val constants = {
    val keys = Array[Byte](17, 100, 20, 30, 116, 8, 112)
    val ss = new Array[String](4)
    var i = 0
    var s = ""
    var length = "".length
    var c = '\r'
    var i1 = -1
    var result: Array[String] = null
    while (result == null) {
      var i2 = 83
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
        // i4 is -1 for segments decoded with mask 83 and 0 for those with mask 121. In the second
        // case, running out of input ends decoding and returns ss.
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
            c = 13
            i1 = -1
          }
        }
        if (result != null || restart) inner = false
        else {
          i2 = 121
          i1 += 1
          s1 = s.substring(i1, i1 + c)
          i3 = 0
        }
      }
    }
    result
  }
}
