/*
 * Opens one TCP connection on a single-thread Netty event loop and turns it into request and reply
 * calls. connect builds the pipeline (frame cutter, MessageCodec dropping the length,
 * ProtobufDecoder, ReplyHandler), sends CONNECT and blocks until the handler sees CONNECT_ACK.
 * Each request takes the next id from lastId and is put into requests before it is written.
 * ReplyHandler then runs on the event-loop thread, hands each reply to the Query of its id, and
 * drops the entry once Query.add reports the last reply. When the channel goes inactive or a
 * handler throws, failPending drains requests with status -1 replies.
 */
package com.ibm.event.api;

import com.ibm.event.api.proto.EnvelopeBuilder;
import com.ibm.event.api.proto.Message;
import com.ibm.event.api.proto.MessageType;

import com.google.protobuf.ByteString;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection to the server: sends CONNECT and waits for CONNECT_ACK, then sends queries and
 * echoes, each under its own id, and hands every reply to the {@link Query} of that id. When the
 * connection ends or a frame fails, each pending query gets an error reply.
 */
public class Client {
  private static final long CONNECT_ACK_WAIT_SECONDS = 60;

  private final EventLoopGroup group = new NioEventLoopGroup(1);
  private final CountDownLatch acknowledged = new CountDownLatch(1);
  /**
   * incrementAndGet makes the first request id 1, so no request shares the unset id 0 of the
   * CONNECT message.
   */
  private final AtomicLong lastId = new AtomicLong();
  /**
   * Concurrent because callers add entries on their own threads while the event loop looks them up
   * and removes them.
   */
  private final Map<Long, Query> requests = new ConcurrentHashMap<>();
  private Channel channel;

  private Client() {
  }

  public static Client connect(ConnectionConfig config) throws InterruptedException, IOException {
    Client client = new Client();
    try {
      Bootstrap bootstrap = new Bootstrap();
      bootstrap.group(client.group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
        @Override
        public void initChannel(SocketChannel channel) {
          // The length field sits at offset 0, is 4 bytes little-endian and is adjusted by -4
          // because it counts itself, and nothing is stripped. For example, a 10-byte message
          // arrives with length 14: the decoder passes on a 14-byte frame and MessageCodec slices
          // off its first 4 bytes.
          channel.pipeline().addLast(
              new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, Integer.MAX_VALUE, 0, 4, -4, 0, false),
              new MessageCodec(), new ProtobufDecoder(), client.new ReplyHandler());
        }
      });
      client.channel = bootstrap.connect(config.getHost(), config.getPort()).sync().channel();
    } catch (Throwable t) {
      client.group.shutdownGracefully();
      throw t;
    }
    client.send(Message.newBuilder().setType(MessageType.CONNECT));
    if (!client.acknowledged.await(CONNECT_ACK_WAIT_SECONDS, TimeUnit.SECONDS)) {
      client.close();
      throw new IOException("no CONNECT_ACK from " + config);
    }
    return client;
  }

  void send(EnvelopeBuilder message) {
    channel.writeAndFlush(message.build()).syncUninterruptibly();
  }

  private Query request(EnvelopeBuilder message) {
    // The map entry goes in before the write, so a reply that arrives before send returns still
    // finds its Query.
    Query query = new Query(this, lastId.incrementAndGet());
    requests.put(query.getId(), query);
    send(message.setId(query.getId()));
    return query;
  }

  public Query echo(byte[] data) {
    return request(Message.newBuilder().setType(MessageType.ECHO).setPayload(ByteString.copyFrom(data)));
  }

  /** Sends the query and returns at once. */
  public Query executeQuery(String query) {
    return request(Message.newBuilder().setType(MessageType.QUERY).setMessage(query));
  }

  /** Sends the query and waits for its first reply. */
  public Query submitQuery(String query) throws InterruptedException {
    Query q = executeQuery(query);
    q.waitForReply();
    return q;
  }

  /** Sends the query and waits up to the given seconds for its first reply. */
  public Query runQuery(String query, int timeoutSeconds) throws InterruptedException {
    Query q = executeQuery(query);
    // The result of await is dropped, so on timeout the query comes back with no reply yet, and
    // isComplete tells the two cases apart.
    q.await(timeoutSeconds, TimeUnit.SECONDS);
    return q;
  }

  public void close() {
    if (channel.isActive()) {
      channel.writeAndFlush(Message.newBuilder().setType(MessageType.CLOSE_HANDLE).build());
    }
    channel.close().syncUninterruptibly();
    group.shutdownGracefully();
  }

  public void disconnect() {
    close();
  }

  private class ReplyHandler extends SimpleChannelInboundHandler<Message> {
    @Override
    protected void channelRead0(ChannelHandlerContext context, Message reply) {
      if (reply.getType() == MessageType.CONNECT_ACK) {
        acknowledged.countDown();
        return;
      }
      Query query = requests.get(reply.getId());
      // The entry stays until Query.add sees a last reply (nonzero status or zero rows), so each
      // row reply of a multi-reply query reaches the same Query.
      if (query != null && query.add(reply)) {
        requests.remove(reply.getId());
      }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
      failPending("connection closed");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
      failPending(cause.toString());
      context.close();
    }

    // no reply can come any more: each pending request ends with an error reply
    private void failPending(String message) {
      // The key view of the concurrent map allows removal while iterating, and the null check
      // skips keys already removed. After exceptionCaught closes the context, the channelInactive
      // that follows finds the map empty.
      for (Long id : requests.keySet()) {
        Query query = requests.remove(id);
        if (query != null) {
          // Status -1 makes Query.isLast true, so a Cursor reading this query stops after it, and
          // getErrorCode returns -1 when no reply came before.
          query.add(Message.newBuilder().setType(MessageType.QUERY_REPLY).setId(id).setStatus(-1).setMessage(message).build());
        }
      }
    }
  }
}
