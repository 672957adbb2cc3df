/*
 * Batches Spark rows into one byte buffer per event handle and submits a buffer as an ingest
 * request when the next row would not fit. addRow fills the buffers and flushes early when needed.
 * flushAll submits every remaining buffer, passes each pending request to a formatter, and folds
 * the collected error texts into a single EventError. These methods share three mutable
 * collections, and rows added after flushAll start a new batch.
 */
package com.ibm.event.oltp

import com.ibm.event.api.request.RequestType
import com.ibm.event.api.{EventHandle, IngestRequest}
import com.ibm.event.catalog.TableSchema

import scala.collection.mutable.{ListBuffer, HashMap}

import org.apache.spark.sql.Row

import com.ibm.event.EventException

private[oltp] class IngestBuffer(
    val schema: TableSchema,
    tableName: String) {

  /**
   * Created lazily in addRow and reused after each flush, since flushEntry resets the buffer
   * rather than dropping it.
   */
  private val entriesByKey = HashMap[EventHandle, RowBuffer]()

  private val pendingEvents = ListBuffer[IngestRequest]()

  private val errors = ListBuffer[String]()

  private[oltp] def getEntriesByKey = entriesByKey

  private[oltp] def getPendingEvents = pendingEvents

  private[oltp] def getErrors = errors

  /**
   * Seals the buffer, submits its used bytes from offset zero, records the request as pending,
   * then resets the buffer for reuse.
   */
  def flushEntry(handle: EventHandle, entry: RowBuffer): Unit = {
      entry.finish()
      val p = handle.submitRequest(
          tableName,
          RequestType.INGEST_TRANSCAN,
          entry.buffer.array,
          0,
          entry.usedBytes,
          -1,
          false)
      getPendingEvents += p
      entry.reset()
  }

  /**
   * The space needed is the fixed portion plus this row's variable portion: for example, 40 + 20 =
   * 60 bytes against 50 free forces a flush first, and if the row still does not fit, the
   * exception is thrown.
   */
  def addRow(handle: EventHandle, row: Row, i: Int): Option[EventError] = {
    val entry = getEntriesByKey getOrElse(handle, {
      val created = new RowBuffer(schema, BufferLimits.getMaxBufferBytes)
      getEntriesByKey.put(handle, created)
      created
    })
    val varPortitionSize = EventContext.InternalRowSerializer(schema).varPortitionSize(row)
    if (entry.freeBytes < EventContext.InternalRowSerializer(schema).fixPortionSize + varPortitionSize) {
      flushEntry(handle, entry)
      if (entry.freeBytes < EventContext.InternalRowSerializer(schema).fixPortionSize + varPortitionSize) {
        throw new EventException(new StringContext(IngestBuffer.messages(3)).s() +
          new StringContext(IngestBuffer.messages(2), IngestBuffer.messages(1), "").s(
            entry.freeBytes,
            EventContext.InternalRowSerializer(schema).fixPortionSize + varPortitionSize))
      }
    }
    entry.append(row, i)
    None
  }

  def flushAll(): Option[EventError] = {
    getEntriesByKey.foreach(new TupleConsumer(this))
    getPendingEvents foreach new LogEntryFormatter(this)
    // Cleared so that requests already handled are not handled again by the next flushAll.
    getPendingEvents.clear()
    if (getErrors.nonEmpty) {
      val s = getErrors.mkString(IngestBuffer.messages(0))
      getErrors.clear()
      Some(EventError(s))
    } else {
      None
    }
  }
}

private[oltp] object IngestBuffer {
  // Message texts are kept packed and masked; each piece after the first is preceded by its length
  private val messages: Array[String] = {
    val mask = Array(67, 94, 65, 3, 22, 90, 58)
    val decoded = new Array[String](4)
    var count = 0
    def unpack(packed: String, firstLength: Int, key: Int): Unit = {
      var start = 0
      var length = firstLength
      var more = true
      while (more) {
        val chars = packed.substring(start, start + length).toCharArray
        for (k <- chars.indices) {
          // The mask index k restarts at zero for each piece.
          chars(k) = (chars(k) ^ (key ^ mask(k % 7))).toChar
        }
        decoded(count) = new String(chars).intern
        count += 1
        start += length
        if (start < packed.length) {
          length = packed.charAt(start)
          start += 1
        } else {
          more = false
        }
      }
    }
    unpack("", 2, 40)
    unpack("", 29, 22)
    decoded
  }
}
