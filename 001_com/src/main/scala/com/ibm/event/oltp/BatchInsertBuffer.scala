package com.ibm.event.oltp

import scala.collection.mutable.{HashMap, ListBuffer}

import org.apache.spark.sql.Row

import com.ibm.event.EventException
import com.ibm.event.api._
import com.ibm.event.api.message._
import com.ibm.event.catalog.TableSchema

/**
 * One RowBuffer per EventClient, created on first use.
 */
class BatchInsertBuffer(tableSchema: TableSchema, siql: String)  {

  // map communicator to remote BLU Spark daemon to row buffer
  val rowsForBluSparkD = new HashMap[EventClient, RowBuffer]()

  // list of results from various BLU Spark daemons
  val results = new ListBuffer[EventResult]()

  // error messages collected from the results
  val errorStrings = new ListBuffer[String]()

  /**
   * Send buffered rows of #blusparkD to destination.
   */
  private def sendToBluSparkD(blusparkD: EventClient, rowBuff: RowBuffer): Unit = {
    // Must run before size is read, because compaction changes realSize and the headers are
    // written here.
    rowBuff.prepareToSend
    val result = blusparkD.request(
      siql,
      EventMessage.QueryPayload.Type.INGEST_TRANSCAN,
      rowBuff.buff.array(), 0, rowBuff.size, -1L, false)
    results += result
    // The buffer is reused for the same client. Results are kept until flush.
    rowBuff.clear()
  }

  /**
   * Add a row to the buffer. If the buffer is full, current buffer content is sent to
   * BluSparkD and the buffer is cleared.
   *
   * @param blusparkD     target daemon for row
   * @param row           row
   * @param shardHash     shard hash of row
   * @return              always None; throws an EventException if the row data is too big
   *                      for an empty buffer
   */
  def add(blusparkD: EventClient, row: Row, shardHash: Int): Option[EventError] = {
    // get or create a new buffer for the target daemon
    val rowBuff = rowsForBluSparkD.getOrElse(blusparkD, {
      val newBuff = new RowBuffer(tableSchema)
      rowsForBluSparkD.put(blusparkD, newBuff)
      newBuff
    })
    val varPortionSize = EventContext.InternalRowSerializer(tableSchema).varPortitionSize(row)
    // Fixed plus var size is checked against free space. After a send empties the buffer, a second
    // failure means the row can never fit.
    if (rowBuff.availableSpace <
      EventContext.InternalRowSerializer(tableSchema).fixPortionSize + varPortionSize) {
      // no space in current byte buffer, send it to destination
      sendToBluSparkD(blusparkD, rowBuff)
      // check again for space
      if (rowBuff.availableSpace <
        EventContext.InternalRowSerializer(tableSchema).fixPortionSize + varPortionSize) {
        // even with an empty buffer the row does not fit in, it's just too big!
        throw new EventException(
          s"Size of the payload of a row is too big for the buffer " +
            s"(maxSize: ${rowBuff.availableSpace}): " +
            s"${EventContext.InternalRowSerializer(tableSchema).fixPortionSize + varPortionSize}")
      }
    }
    // add the row to the buffer
    rowBuff.add(row, shardHash)
    // Always None. Errors surface only in flush or as an exception.
    None
  }

  /**
   * Flush all remaining rows, even if buffers not full.
   *
   * @return error info if error was encountered
   */
  def flush(): Option[EventError] = {
    // flush the remaining rows
    rowsForBluSparkD.foreach {
      e =>
        // Every buffer is sent, also one that holds no rows since its last send.
        sendToBluSparkD(e._1, e._2)
    }

    results.foreach {
      res =>
        if (res.errorCode != 0) {
          errorStrings += s"(errorCode:${res.errorCode}) ${res.errMsg}"
        }
    }
    // Cleared so the next flush reports only new results.
    results.clear()

    if (!errorStrings.isEmpty) {
      val errorMsg = errorStrings.mkString(", ")
      // Cleared so the same errors are not returned twice.
      errorStrings.clear()
      Some(new EventError(errorMsg))
    } else {
      None
    }
  }
}
