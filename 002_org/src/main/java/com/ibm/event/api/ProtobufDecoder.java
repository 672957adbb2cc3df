package com.ibm.event.api;

import com.ibm.event.api.proto.Message;

/**
 * Turns the bytes of one frame into a {@link Message}.
 */
public class ProtobufDecoder extends io.netty.handler.codec.protobuf.ProtobufDecoder {

  public ProtobufDecoder() {
    super(Message.getDefaultInstance());
  }
}
