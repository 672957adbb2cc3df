package com.ibm.event.api

import java.io._
import java.net.{InetSocketAddress, Socket, SocketTimeoutException}

import scala.collection.mutable.ArrayBuffer

import com.ibm.event.EventException
import com.ibm.event.api.message.EventMessage
import com.ibm.event.api.message.EventMessage.{QueryPayload, ReplyMessage}
import com.ibm.event.common.ConfigurationReader

/**
 * A connection to one engine daemon over TCP.
 *
 * Every frame is a 4-byte length followed by that many bytes; the first byte says what the frame
 * is. The client sends HELLO (user, password, security token) once per connection, then REQUEST
 * (SiQL text, payload type, transaction id, query flag, payload) or ZOOKEEPER_INFO (host, port,
 * useClientEndpoints) frames. The engine answers each with a STATUS frame (error code, error
 * message), then REPLY frames (an EventMessage.ReplyMessage each) and an END frame.
 * User, password, token and the answer timeout come from ConfigurationReader.
 */
class EventClient(val address: ServerAddress) {

  private var socket: Socket = _
  private var in: DataInputStream = _
  private var out: DataOutputStream = _

  def isConnActive(): Boolean = socket != null && socket.isConnected && !socket.isClosed

  def connect(): Unit = synchronized {
    close()
    val timeoutMs = ConfigurationReader.clientConnectionAckTimeout * 1000
    try {
      val s = new Socket()
      s.connect(new InetSocketAddress(address.host, address.port), timeoutMs)
      s.setSoTimeout(timeoutMs)
      socket = s
      in = new DataInputStream(new BufferedInputStream(s.getInputStream))
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream))
      val status = exchange(EventClient.HELLO) { o =>
        EventMessage.writeString(o, ConfigurationReader.clientUser)
        EventMessage.writeString(o, ConfigurationReader.clientPassword)
        EventMessage.writeString(o, Option(ConfigurationReader.getSecurityToken).getOrElse(""))
      }
      if (status.errorCode != 0) {
        throw new EventException(status.errMsg)
      }
    } catch {
      case e: Exception =>
        close()
        throw new EventException(s"unable to connect to $address: ${e.getMessage}", e)
    }
  }

  def close(): Unit = synchronized {
    if (socket != null) {
      socket.close()
      socket = null
    }
  }

  def request(siql: String, payloadType: QueryPayload.Type, payload: Array[Byte],
              transactionId: Long, isQuery: Boolean): EventResult =
    request(siql, payloadType, payload, 0, if (payload == null) 0 else payload.length,
      transactionId, isQuery)

  def request(siql: String, payloadType: QueryPayload.Type, payload: Array[Byte], offset: Int,
              length: Int, transactionId: Long, isQuery: Boolean): EventResult =
    exchange(EventClient.REQUEST) { o =>
      EventMessage.writeString(o, siql)
      o.writeInt(payloadType.getNumber)
      o.writeLong(transactionId)
      o.writeBoolean(isQuery)
      if (payload == null) {
        o.writeInt(-1)
      } else {
        o.writeInt(length)
        o.write(payload, offset, length)
      }
    }

  def requestZooKeeperInfo(host: String, port: Int, useClientEndpoints: Boolean): EventResult =
    exchange(EventClient.ZOOKEEPER_INFO) { o =>
      EventMessage.writeString(o, host)
      o.writeInt(port)
      o.writeBoolean(useClientEndpoints)
    }

  /** Sends one frame and reads the whole answer. */
  private def exchange(kind: Int)(body: DataOutputStream => Unit): EventResult = synchronized {
    if (!isConnActive()) {
      throw new EventException(s"connection to $address is closed")
    }
    val frame = new ByteArrayOutputStream()
    val o = new DataOutputStream(frame)
    o.writeByte(kind)
    body(o)
    o.flush()
    out.writeInt(frame.size)
    frame.writeTo(out)
    out.flush()
    try {
      val status = new DataInputStream(new ByteArrayInputStream(EventClient.readFrame(in)))
      val errorCode = status.readInt()
      val errMsg = EventMessage.readString(status)
      val messages = ArrayBuffer[ReplyMessage]()
      var reply = EventClient.readFrame(in)
      while (reply(0) != EventClient.END) {
        messages += ReplyMessage.parseFrom(new DataInputStream(new ByteArrayInputStream(reply)))
        reply = EventClient.readFrame(in)
      }
      new EventResult(errorCode, errMsg, messages)
    } catch {
      case _: SocketTimeoutException =>
        // the rest of this answer would be read as the answer of the next request
        close()
        new EventResult(-100,
          s"No response after ${ConfigurationReader.clientConnectionAckTimeout} seconds", Nil)
    }
  }

  override def toString: String = s"EventClient($address)"
}

object EventClient {
  private[event] val END = 0
  private[event] val HELLO = 1
  private[event] val REQUEST = 2
  private[event] val ZOOKEEPER_INFO = 3

  def connect(address: ServerAddress): EventClient = {
    val client = new EventClient(address)
    client.connect()
    client
  }

  private[event] def readFrame(in: DataInputStream): Array[Byte] = {
    val frame = new Array[Byte](in.readInt())
    in.readFully(frame)
    frame
  }

  private[event] def writeFrame(out: DataOutputStream, frame: Array[Byte]): Unit = {
    out.writeInt(frame.length)
    out.write(frame)
  }
}
