/*
 * Checks how messages are framed on the wire. The first test encodes a query reply and a connect
 * ack with MessageCodec and checks that each frame starts with its own total length as a
 * little-endian int. It then feeds both frames, cut after three bytes, through a length-field
 * decoder, the codec and ProtobufDecoder, and reads the same fields back. The second test runs a
 * one-shot socket server that answers CONNECT with an ack frame and closes on the first QUERY. It
 * expects the client's pending query to end with a nonzero error code.
 */
package com.ibm.event.api.bench

import java.io.DataInputStream
import java.net.{InetAddress, ServerSocket}
import java.nio.ByteOrder

import com.ibm.event.api.{Client, ConnectionConfig, MessageCodec, ProtobufDecoder}
import com.ibm.event.api.proto.{ConnectAck, Message, MessageType}
import io.netty.buffer.{ByteBuf, ByteBufUtil, Unpooled}
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

@RunWith(classOf[JUnitRunner])
class FramingTest extends FlatSpec with Matchers {

  "MessageCodec" should "frame messages that the bench pipeline reads back with their fields" in {
    // the replies EventChannelHandler builds for QUERY and CONNECT
    val builder = Message.newBuilder()
    builder.setType(MessageType.QUERY_REPLY).setId(7L).setMessage("done").setStatus(3)
    builder.getQueryReplyBuilder.setTimestamp(42L)
    val queryReply = builder.build()
    val ack = Message.newBuilder().setType(MessageType.CONNECT_ACK)
      .setConnectAck(ConnectAck.newBuilder().setMessage("hello").build()).setSequence(0L).setId(0L).build()

    val out = new EmbeddedChannel(new MessageCodec)
    out.writeOutbound(queryReply, ack) shouldBe true
    val frames = Seq(out.readOutbound[ByteBuf](), out.readOutbound[ByteBuf]())
    // The length prefix counts its own four bytes, so a 20-byte frame starts with 20, not 16.
    frames.foreach(f => f.getIntLE(0) shouldBe f.readableBytes)

    // the pipeline of EventChannelInitializer, fed both frames cut at an odd place
    val in = new EmbeddedChannel(
      new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, Int.MaxValue, 0, 4, -4, 0, false),
      new MessageCodec, new ProtobufDecoder)
    val bytes = Unpooled.wrappedBuffer(frames: _*)
    // Three bytes are fewer than the four-byte length field, so nothing is decoded and
    // writeInbound reports false; the rest of the buffer then completes both frames.
    in.writeInbound(bytes.readRetainedSlice(3)) shouldBe false
    in.writeInbound(bytes) shouldBe true
    val first = in.readInbound[Message]()
    val second = in.readInbound[Message]()
    first.getType shouldBe MessageType.QUERY_REPLY
    (first.getId, first.getStatus, first.getMessage) shouldBe ((7L, 3, "done"))
    first.getQueryReply.getTimestamp shouldBe 42L
    second.getType shouldBe MessageType.CONNECT_ACK
    second.toString should include("hello")
    // False means no message is left unread in the inbound pipeline after both were taken.
    in.finish() shouldBe false
  }

  "Client" should "end a pending query with an error when the server drops the connection" in {
    val server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val out = new EmbeddedChannel(new MessageCodec)
    out.writeOutbound(Message.newBuilder().setType(MessageType.CONNECT_ACK).build())
    val ackFrame = ByteBufUtil.getBytes(out.readOutbound[ByteBuf]())
    new Thread(() => {
      val socket = server.accept()
      val in = new DataInputStream(socket.getInputStream)
      // readInt reads big-endian, so the little-endian length is byte-reversed; minus 4 because
      // the length counts the prefix that readInt already consumed.
      def readFrame(): Unit = in.readFully(new Array[Byte](Integer.reverseBytes(in.readInt()) - 4))
      readFrame() // CONNECT
      socket.getOutputStream.write(ackFrame)
      readFrame() // QUERY
      socket.close()
      server.close()
    }).start()

    val client = Client.connect(new ConnectionConfig(server.getInetAddress.getHostAddress, server.getLocalPort))
    /**
     * The server closes the socket after reading this query, so the client must complete it with
     * an error rather than wait for a reply.
     */
    val query = client.runQuery("select 1", 10)
    query.isComplete shouldBe true
    query.getErrorCode should not be 0
    client.close()
  }
}
