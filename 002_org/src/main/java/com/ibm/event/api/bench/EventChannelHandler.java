/*
 * Handles decoded Message objects on a Netty channel: channelRead0 passes each one to
 * handleMessage, which picks a reply by message type, writes it and waits for the write, then asks
 * the channel for the next read. A new connection is only logged. Any exception that reaches
 * exceptionCaught prints its trace and closes the channel. All log texts come from the static
 * messages table, which the static initializer fills and which is read by fixed index, so every
 * messages[n] use depends on that order.
 */
package com.ibm.event.api.bench;

import com.ibm.event.api.proto.ConnectAck;
import com.ibm.event.api.proto.EnvelopeBuilder;
import com.ibm.event.api.proto.Message;
import com.ibm.event.api.proto.MessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventChannelHandler extends SimpleChannelInboundHandler<Message> {
  private static final Logger log;
  /**
   * Twelve entries, filled once by the static initializer; indices 0 to 11 are read directly
   * below, so adding or reordering entries shifts every log text.
   */
  private static final String[] messages;

  public EventChannelHandler(NettyServer server) {
  }

  public void channelActive(ChannelHandlerContext channelHandlerContext) throws Exception {
	  SocketAddress socketAddress = channelHandlerContext.channel().remoteAddress();
	  try {
			if (socketAddress != null && socketAddress instanceof InetSocketAddress) {
			    InetSocketAddress addr = (InetSocketAddress) socketAddress;
			    // Address and port are joined with no separator between them.
			    String remote = "" + addr.getAddress() + "" + addr.getPort();
			    log.info(messages[8], remote);
			} else {
				log.trace(messages[7]);
			}
		  } catch (Exception e) {
			  throw e;
		  }
  }

  @Override
  protected void channelRead0(ChannelHandlerContext context, Message request) throws Exception {
    this.handleMessage(context, request);
  }

  public void handleMessage(ChannelHandlerContext channelHandlerContext, Message request){
	  log.info(messages[1]);

      try {
	      MessageType type = request.getType();
	      Message reply = null;
	      log.info(messages[6], type.toString());
	      // The enum ordinal goes through MessageTypeIndex.ordinalMap to a case number, so the
	      // cases below follow that table, not the enum's declaration order.
	      switch(MessageTypeIndex.ordinalMap[type.ordinal()]) {
	      case 1:
	        ConnectAck ack = ConnectAck.newBuilder().setMessage(messages[2]).build();
	        // The connect acknowledgement always carries sequence 0 and id 0 rather than values
	        // taken from the request.
	        reply = Message.newBuilder().setType(MessageType.CONNECT_ACK).setConnectAck(ack).setSequence(0L).setId(0L).build();
	        break;
	      case 2:
	    	EnvelopeBuilder queryBuilder = Message.newBuilder();
	        // The query reply copies the request id and sets status 0; its nested reply gets a
	        // zero timestamp.
	        queryBuilder.setType(MessageType.QUERY_REPLY).setId(request.getId()).setMessage(messages[10]).setStatus(0);
	        queryBuilder.getQueryReplyBuilder().setTimestamp(0L);
	        reply = queryBuilder.build();
	        break;
	      case 3:
	    	// These three cases only log, leaving reply null, so nothing is written back for them.
	    	log.info(messages[4], type.toString());
	        break;
	      case 4:
	    	log.info(messages[5], type.toString());
	        break;
	      case 5:
	    	log.info(messages[5], type.toString());
	        break;
	      case 6:
	        EnvelopeBuilder echoBuilder = Message.newBuilder();
	        echoBuilder.setId(request.getId()).setType(MessageType.ECHO_REPLY);
	        // System.nanoTime is a monotonic counter, comparable only with other readings from the
	        // same JVM.
	        echoBuilder.getEchoReplyBuilder().setTimestamp(System.nanoTime());
	        reply = echoBuilder.build();
	        break;
	      default:
	    	log.info(messages[9]);
	        log.info(messages[5], type.toString());
	        System.err.println(messages[11]);
	      }
	      try {
	          if(reply != null) {
	        	  // sync waits for the write to finish and rethrows its failure cause if the write
	        	  // failed.
	        	  channelHandlerContext.channel().writeAndFlush(reply).sync();
	          }
	        } catch (InterruptedException ierror) {
	        	 throw ierror;
	        }
	      } catch (InterruptedException interrupted) {
	    	// An interrupt is logged and swallowed, so control still reaches the read request
	    	// below.
	    	log.error(messages[3], interrupted);
	      } catch(Exception error){
	    	  log.error(messages[0], error);
	    	  // Other failures are rethrown after logging, which skips the read request and lets
	    	  // Netty pass the exception to exceptionCaught.
	    	  throw error;
	      }
	    // Requests the next inbound read, which matters when the channel's auto-read setting is
	    // off.
	    channelHandlerContext.channel().read();
  }

  public void channelReadComplete(ChannelHandlerContext context) {
    // Flushes any writes still queued when the current read batch ends.
    context.flush();
  }

  public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
    cause.printStackTrace();
    // Any unhandled error, whatever its type, ends the connection.
    context.close();
  }

  // Decodes the log messages from two packed strings, each with its own seed.
  static {
	String[] decoded = new String[12];
	  	byte index = 0;
	    String packed = "";
	    // Length of the first chunk; each later chunk's length is the char stored just after the
	    // previous chunk.
	    char chunkLength = 37;
	    int packedLength = packed.length();
	    int position = -1;

	    outer:
	    while(true) {
	      // Seed for chunks of the first packed string; chunks of the second use 125 instead.
	      int seed = 67;
	      ++position;
	      // With position 0 and length 37 this reads chars 0 to 36; position then moves to 37, the
	      // char there gives the next length L, and the next chunk is read from 38 to 38 + L.
	      String chunk = packed.substring(position, position + chunkLength);
	      byte phase = -1;

	      while(true) {
	        label36:
	        while(true) {
	          char[] chars = chunk.toCharArray();
	          int length = chars.length;
	          int i = 0;

	          while(true) {
	            if(length <= i) {
	              chunk = new String(chars);
	              chunk = chunk.intern();
	              // Phase -1 marks chunks of the first packed string, phase 0 those of the second.
	              switch(phase) {
	              case 0:
	                decoded[index++] = chunk;
	                position += chunkLength;
	                if(position >= packedLength) {
	                  messages = decoded;
	                  // The logger is created only here, after the table is complete, so log stays
	                  // null until the whole block has run.
	                  log = LoggerFactory.getLogger(EventChannelHandler.class);
	                  break outer;
	                }

	                chunkLength = packed.charAt(position);
	                break label36;
	              default:
	                decoded[index++] = chunk;
	                position += chunkLength;
	                if(position >= packedLength) {
	                  // Switches to the second packed string: position -1 makes the following
	                  // increment land on 0, and 4 is its first chunk length.
	                  packed = "";
	                  packedLength = "".length();
	                  chunkLength = 4;
	                  position = -1;
	                  break label36;
	                }

	                chunkLength = packed.charAt(position);
	                continue outer;
	              }
	            }

	            char ch = chars[i];
	            int key = -1;
	            // The key cycles every seven chars; for example i = 9 gives 9 % 7 = 2 and key 102.
	            switch(i % 7) {
	            case 0:
	              key = 81;
	              break;
	            case 1:
	              key = 55;
	              break;
	            case 2:
	              key = 102;
	              break;
	            case 3:
	              key = 55;
	              break;
	            case 4:
	              key = 114;
	              break;
	            case 5:
	              key = 42;
	              break;
	            default:
	              key = 65;
	            }

	            // XOR with both seed and key, so applying the same step twice restores the input
	            // char.
	            char plain = (char)(ch ^ seed ^ key);
	            chars[i] = plain;
	            ++i;
	          }
	        }

	        seed = 125;
	        phase = 0;
	        ++position;
	        chunk = packed.substring(position, position + chunkLength);
	      }
	    }
	  }
}
