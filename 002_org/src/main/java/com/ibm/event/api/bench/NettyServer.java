/*
 * Runs a Netty TCP server on port 10001. start builds a one-thread boss group and a default worker
 * group, logs server-channel events at INFO and gives each accepted connection an
 * EventChannelInitializer bound to this server, then blocks until the bind completes. stop shuts
 * both groups down and waits for the server channel to close. Both methods are synchronized on the
 * instance, and stop needs a completed start because it uses the groups and channel that start
 * sets.
 */
package com.ibm.event.api.bench;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer {

  private static final Logger log;
  

  protected final AtomicBoolean running;
  protected EventLoopGroup bossGroup;
  protected EventLoopGroup workerGroup;

  private Channel serverChannel;

  private static final String[] messages;

  // Decodes the encoded string table, made of length-prefixed segments
  static {
    String[] table = new String[2];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char segmentLength = '\033';
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int key;
        switch (k % 7) {
          case 0:
            key = 121;
            break;
          case 1:
            key = 62;
            break;
          case 2:
            key = 48;
            break;
          case 3:
            key = 96;
            break;
          case 4:
            key = 59;
            break;
          case 5:
            key = 61;
            break;
          default:
            key = 48;
            break;
        }
        // Same per-position XOR scheme as in Benchmark, with the fixed value 6 in place of a
        // changing seed.
        chars[k] = (char) (chars[k] ^ (6 ^ key));
      }
      table[count++] = new String(chars).intern();
      offset += segmentLength;
      if (offset < encodedLength) {
        segmentLength = encoded.charAt(offset);
        continue;
      }
      break;
    }
    messages = table;
    log = LoggerFactory.getLogger(NettyServer.class);
  }

  
  public NettyServer() {
    running = new AtomicBoolean(true);
    bossGroup = null;
    serverChannel = null;
    workerGroup = null;
  }

  public synchronized void start() {
    bossGroup = new NioEventLoopGroup(1);
    workerGroup = new NioEventLoopGroup();
    try {
      ServerBootstrap b = new ServerBootstrap();
      b.group(bossGroup, workerGroup)
      .channel(NioServerSocketChannel.class)
      .handler(new LoggingHandler(LogLevel.INFO))
      .childHandler(new EventChannelInitializer(this));
      int port = 10001;
      // sync blocks until the bind finishes and rethrows a bind failure, such as the port already
      // being in use.
      serverChannel = b.bind(port).sync().channel();
    } catch (InterruptedException ex) {
      // An interrupt during the bind wait becomes an unchecked exception carrying a fixed table
      // message.
      throw new RuntimeException(messages[0]);
    }
    catch (Throwable t)
    {
      throw t;
    }
  }

  public synchronized void stop() {

    // Calling stop before start throws NullPointerException, since both groups are still null.
    bossGroup.shutdownGracefully();
    workerGroup.shutdownGracefully();

    try {
      // Blocks until the server channel has closed; an interrupt during the wait is logged, and
      // stop then returns.
      serverChannel.closeFuture().sync();
    } catch (InterruptedException ex) {
      log.error(messages[1], ex);
    }
  }
}
