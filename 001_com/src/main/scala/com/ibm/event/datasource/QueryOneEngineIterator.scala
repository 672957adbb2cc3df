/*
 * Streams Spark rows from one engine query: the constructor sets connection settings, connects,
 * sends the query and checks the reply's error code, closing the client and throwing
 * EventException on failure. Reply messages are copied one stride at a time into a little-endian
 * ByteBuffer, which a single EventMutableRow decodes. hasNext asks for another stride only once
 * the current one is used up, and next returns that same row after moving its cursor.
 */
package com.ibm.event.datasource

import java.nio.{ByteBuffer, ByteOrder}

import scala.util.{Failure, Success, Try}

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._

import com.ibm.event.api.ServerAddress
import com.ibm.event.api.EventClient
import com.ibm.event.api.message.EventMessage.QueryPayload
import com.ibm.event.common.ConfigurationReader._
import com.ibm.event.EventException

class QueryOneEngineIterator(
    siql: String,
    tranScanBuffs: Seq[Array[Byte]],
    schema: StructType,
    hostName: String,
    portNumber: Int,
    userid: String,
    password: String,
    connectionTimeout: Int,
    connectionAckTimeout: Int,
    hasSecurityToken: Boolean,
    securityToken: String) extends Iterator[InternalRow] {

  /**
   * Guards close() so client.close() runs at most once, although close is reached from constructor
   * failure paths and from hasNext.
   */
  private var closed = false
  private var endReached = false
  private var headConsumed = false

  // These settings must be made before connect, so they precede the client field; the token is set
  // only when hasSecurityToken is true.
  setEventUser(userid)
  setEventPassword(password)
  setConnectionTimeout(connectionTimeout)
  setConnectionAckTimeout(connectionAckTimeout)
  if (hasSecurityToken) setEventStoreToken(securityToken)

  private val client: EventClient = Try (
    EventClient.connect(new ServerAddress(hostName, portNumber))
  ) match {
    case Success(c) => c
    case Failure(e) =>
      throw new EventException("unable to connect to engine: " + e.getMessage, e)
  }

  /**
   * Only the first transaction-scan buffer is sent; with none, the payload type is NOT_APPLICABLE
   * and the buffer is null.
   */
  val (payloadType, sendBuffer) =
    if (tranScanBuffs.nonEmpty) (QueryPayload.Type.QUERY_TRANSCAN, tranScanBuffs.head)
    else (QueryPayload.Type.NOT_APPLICABLE, null)

  private val result = {
    try {
      client.request(siql, payloadType, sendBuffer, -1L, true)
    } catch {
      case e: Exception =>
        close()
        throw new EventException("client request failed: " + e.getMessage, e)
    }
  }
  // The connection is closed before throwing because a failed constructor leaves the caller no
  // iterator to close.
  if (result.errorCode != 0) {
    close()
    throw new EventException(result.errMsg)
  }
  private val responseIterator = result.iterator()

  def obtainStrdeSchemas(): String = {
    val message = responseIterator.getSchemaReturn
    if (message == null) {
      // no schema message: only acceptable when the response stream has ended
      if (!responseIterator.isAtEnd) throw new NoSuchElementException(
        "No schema information found"
      ) else {
        ""
      }
    } else {
      // obtain schema information from first schema message
      val queryReply = message.getQueryReply
      val buff = new Array[Byte](queryReply.getStride.size)
      queryReply.getStride.copyTo(buff, 0)
      new String(buff)
    }
  }

  /**
   * Returns the whole stride as (buffer, 0, remaining); when the response is exhausted it sets
   * endReached and returns a null buffer, which callers test for.
   */
  private def requestData(): (ByteBuffer, Int, Int) = {
    if (responseIterator.hasNext) {
      val message = responseIterator.next
      val queryReply = message.getQueryReply
      val strideBytes = new Array[Byte](queryReply.getStride.size)
      queryReply.getStride.copyTo(strideBytes, 0)
      val stride = ByteBuffer.wrap(strideBytes)
      stride.order(ByteOrder.LITTLE_ENDIAN)
      (stride, 0, stride.remaining())
    } else {
      endReached = true
      (null, 0, 0)
    }
  }

  /**
   * The first stride is fetched before the schema string is read and the row is built.
   */
  private val (buffer, start, len) = requestData()

  private val mutableRow: EventMutableRow =
      new EventMutableRow(schema, obtainStrdeSchemas())

  if (buffer != null) {
    mutableRow.setBuffer(buffer, start, len)
    headConsumed = false
  }

  override def hasNext: Boolean = {
    // For example, a stride of two rows gives row one, then a cursor advance to row two, then a
    // request for a new stride.
    if (!endReached && headConsumed && !mutableRow.hasMoreRows) {
      // current buffer exhausted: fetch the next stride from the engine
      val (newBuffer, newStart, newLen) = requestData()
      if (newBuffer == null) {
        close()
      } else {
        mutableRow.setBuffer(newBuffer, newStart, newLen)
        headConsumed = false
      }
    }
    !endReached
  }

  override def next(): InternalRow = {
    if (endReached) {
      throw new NoSuchElementException("End of stream")
    }
    // The first call per stride returns the row at its initial cursor, and later calls advance it;
    // the same mutable object comes back every time, so callers must copy any rows they keep.
    if (headConsumed) {
      if (!mutableRow.advanceCursorSuccessful) {
        throw new NoSuchElementException("End of stream")
      }
    } else {
      headConsumed = true
    }
    mutableRow
  }

  def close(): Unit = if (!closed) {
    client.close()
    closed = true
  }

  override def toString(): String = "QueryOneEngineIterator"
}
