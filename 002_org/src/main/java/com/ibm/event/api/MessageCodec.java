package com.ibm.event.api;

import com.ibm.event.api.proto.Message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

/**
 * Frames of the wire: a little-endian int32 length that counts its own 4 bytes, then the
 * {@link Message}. Outbound it frames a Message; inbound it takes a whole frame (as the
 * LengthFieldBasedFrameDecoder before it cuts them, length kept) and passes on the message bytes.
 */
public class MessageCodec extends MessageToMessageCodec<ByteBuf, Message> {

  @Override
  protected void encode(ChannelHandlerContext context, Message message, List<Object> out) {
    byte[] bytes = message.toByteArray();
    ByteBuf frame = context.alloc().buffer(4 + bytes.length);
    frame.writeIntLE(4 + bytes.length).writeBytes(bytes);
    out.add(frame);
  }

  @Override
  protected void decode(ChannelHandlerContext context, ByteBuf frame, List<Object> out) {
    out.add(frame.retainedSlice(frame.readerIndex() + 4, frame.readableBytes() - 4));
  }
}
