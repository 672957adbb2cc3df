/*
 * Builds the pipeline of each new SocketChannel: a length-prefixed frame decoder, MessageCodec,
 * ProtobufDecoder and last a fresh EventChannelHandler, so inbound data passes the three stages in
 * that order before the handler sees it. The names of the first three handlers come from the
 * handlerNames table, which the static block fills once.
 */
package com.ibm.event.api.bench;

import com.ibm.event.api.MessageCodec;
import com.ibm.event.api.ProtobufDecoder;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;

public class EventChannelInitializer extends ChannelInitializer<SocketChannel> {
	  private static final String[] handlerNames;
	  private final NettyServer server;

	  public EventChannelInitializer(NettyServer server){
		  this.server = server;
	  }

	  @Override
	  public void initChannel(SocketChannel channel) throws Exception {
		  // Names passed to addLast must be distinct within one pipeline, or Netty rejects the
		  // add.
		  ChannelPipeline pipeline = channel.pipeline();
		  // Little-endian 4-byte length at offset 0 that counts the header itself: with adjustment
		  // -4 a header value of 20 gives a 20-byte frame including the header, which is not
		  // stripped; the largest frame allowed is Integer.MAX_VALUE.
		  pipeline.addLast(handlerNames[1],new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 2147483647, 0, 4, -4, 0, false));
		  pipeline.addLast(handlerNames[0], new MessageCodec());
		  pipeline.addLast(handlerNames[2], new ProtobufDecoder());
		  // A new handler instance per channel, added without a name.
		  pipeline.addLast(new ChannelHandler[]{new EventChannelHandler(this.server)});
	  }

	  // Decodes the pipeline handler names from the packed string.
	  static {
	    String[] decoded = new String[3];
	    byte index = 0;
	    String packed = "";
	    // First chunk length; each later length is the char read just after the previous chunk.
	    char chunkLength = 15;
	    int packedLength = packed.length();
	    int position = -1;

	    outer:
	    while(true) {
	      ++position;
	      String chunk = packed.substring(position, position + chunkLength);
	      char[] chars = chunk.toCharArray();
	      int length = chars.length;
	      int i = 0;

	      while(true) {
	        if(length <= i) {
	          chunk = new String(chars);
	          chunk = chunk.intern();
	          decoded[index++] = chunk;
	          position += chunkLength;
	          if(position >= packedLength) {
	            handlerNames = decoded;
	            break outer;
	          }

	          chunkLength = packed.charAt(position);
	          break;
	        }

	        char ch = chars[i];
	        byte key = -1;
	        switch(i % 7) {
	          case 0:
	            key = 53;
	            break;
	          case 1:
	            key = 55;
	            break;
	          case 2:
	            key = 94;
	            break;
	          case 3:
	            key = 65;
	            break;
	          case 4:
	            key = 72;
	            break;
	          case 5:
	            key = 99;
	            break;
	          default:
	            key = 27;
	        }
	        // Each char is XORed with seed 38 and a key chosen by i % 7; for example i = 3 gives
	        // key 65.
	        chars[i] = (char)(ch ^ 38 ^ key);
	        ++i;
	      }
	    }
	  }
	}
