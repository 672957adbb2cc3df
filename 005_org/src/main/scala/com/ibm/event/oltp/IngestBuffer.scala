/*
 * Buffers Spark rows per API connection for ingest into a named table and sends them as batched
 * requests. `addRow` picks or builds the connection's `PartitionBuffer`, flushes it when the row's
 * serialized size does not fit, and appends the row. `flushBuffer` submits the buffer's bytes and
 * queues the returned `PendingRequest`. `flush` runs `FlushEntry` over every buffer and
 * `SendPending` over every queued request, then folds any collected error strings into one
 * `EventError`. The buffer map, pending list and error list are shared mutable state, exposed
 * through the getters to those helper objects.
 */
package com.ibm.event.oltp

import scala.collection.mutable.{HashMap, ListBuffer}

import org.apache.spark.sql.Row

import com.ibm.event.EventException
import com.ibm.event.api.{ApiConnection, PendingRequest}
import com.ibm.event.api.protocol.IngestOperation._
import com.ibm.event.catalog.TableSchema

private class IngestBuffer(val schema: TableSchema, tableName: String) {

  import IngestBuffer._

  /**
   * One partition buffer per connection; `addRow` reads it with `getOrElse`, which does not insert
   * the factory's new buffer into this map itself.
   */
  private val buffers = new HashMap[ApiConnection, PartitionBuffer]

  /**
   * Requests submitted by `flushBuffer` wait here until `flush` hands each to `SendPending`, then
   * the list is cleared.
   */
  private val pending = new ListBuffer[PendingRequest]

  /**
   * Error text gathered during `flush`; it is joined, cleared and returned as a single
   * `EventError`.
   */
  private val errors = new ListBuffer[String]

  def flushBuffer(
    connection: ApiConnection,
    buffer: PartitionBuffer
  ): Unit = {
    // The `beginWrite`/`endWrite` pair brackets the submit, so the buffer's bytes stay as they are
    // while `connection.submit` reads them.
    buffer.beginWrite

    // Sends bytes 0 until `buffer.size` of the backing array as one transcan ingest request.
    val request = connection.submit(
      tableName, INGEST_TRANSCAN, buffer.bytes.array(), 0, buffer.size, -1L
    )
    pending += request

    buffer.endWrite
  }

  def addRow(connection: ApiConnection, row: Row, ordinal: Int): Option[EventError] = {
    val buffer = buffers.getOrElse(
      connection, new PartitionBufferFactory(this, connection).apply()
    )
    // The variable part depends on the row's contents, while `fixPortionSize` depends only on the
    // schema.
    val varPortitionSize = EventContext.InternalRowSerializer(schema).
      varPortitionSize(row)

    // Required space is fixed plus variable size, e.g. 24 + 40 = 64. If `used` is below that, the
    // buffer is flushed once and checked again.
    if (buffer.used < EventContext.InternalRowSerializer(schema).
      fixPortionSize() + varPortitionSize) {
      flushBuffer(connection, buffer)

      // If the row still does not fit after a flush, it can never fit this buffer, so ingest stops
      // with an exception carrying both sizes.
      if (buffer.used < EventContext.InternalRowSerializer(schema).
        fixPortionSize() + varPortitionSize)
        throw new EventException(
          s"""${messages(0)}${messages(1)}${buffer.used}${messages(2)}${
            EventContext.InternalRowSerializer(schema).fixPortionSize() +
              varPortitionSize
          }"""
        )
    }

    buffer.append(row, ordinal)

    // Success is always `None`; a row that cannot fit raises an exception rather than returning an
    // error.
    None
  }

  def flush = {
    buffers.foreach(new FlushEntry(this))
    pending.foreach(new SendPending(this))

    // Cleared after sending so the next `flush` does not resubmit the same requests.
    pending.clear

    if (!errors.isEmpty) {
      // `messages(3)` is used as the separator between the collected error strings.
      val error = errors.mkString(messages(3))

      errors.clear

      Some(new EventError(error))
    } else {
      None
    }
  }

  def getBuffers() : HashMap[ApiConnection, PartitionBuffer] = {
    this.buffers
  }

  def getPending() : ListBuffer[PendingRequest] = {
    this.pending
  }

  def getErrors() : ListBuffer[String] = {
    this.errors
  }
}

private object IngestBuffer {
  // packed string table, unmasked once when the object is initialised
  private val messages: Array[String] = {
    val decoded = new Array[String](4)
    // Shared by both `readAll` calls, so the second call keeps filling the four slots after the
    // first.
    var count = 0

    def unmask(chunk: String, key: Int): String = {
      val chars = chunk.toCharArray
      for (index <- chars.indices) {
        val mask = (index % 7) match {
          case 0 => 55
          case 1 => 49
          case 2 => 6
          case 3 => 8
          case 4 => 47
          case 5 => 29
          case _ => 62
        }
        // Each char is XORed with `key ^ mask`; for key 98 at index 8, `8 % 7` is 1, mask 49, so
        // the char is XORed with 83.
        chars(index) = (chars(index) ^ (key ^ mask)).toChar
      }
      new String(chars).intern
    }

    // each chunk is preceded by its length, except the first one
    def readAll(blob: String, firstLength: Int, key: Int): Unit = {
      var length = firstLength
      var index = 0
      var more = true
      while (more) {
        decoded(count) = unmask(blob.substring(index, index + length), key)
        count += 1
        index += length
        if (index < blob.length) {
          // The char after a chunk holds the next chunk's length as its code value; with
          // `firstLength` 36, chunk one is chars 0–35 and char 36 is the next length.
          length = blob.charAt(index)
          index += 1
        } else {
          more = false
        }
      }
    }

    readAll("", 36, 98)
    readAll("", 3, 6)

    decoded
  }
}
