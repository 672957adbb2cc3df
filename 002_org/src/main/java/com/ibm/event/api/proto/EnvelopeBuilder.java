/*
 * Collects the nine envelope fields and copies them into a new Message on build, writing the
 * Message's package-private fields directly. Nested reply bodies are kept as lazily made ReplyData
 * builders, so a body exists in the built message only if its getter was called or a merge brought
 * one in.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

/**
 * Builder of a {@link Message}, from {@link Message#newBuilder()}.
 */
public final class EnvelopeBuilder extends GeneratedMessageLite.Builder<Message, EnvelopeBuilder> {
  /**
   * CONNECT matches Message's own default, so an untouched builder and the default instance agree
   * on type.
   */
  private MessageType type = MessageType.CONNECT;
  private long id;
  private long sequence;
  private int status;
  private String message = "";
  private ByteString payload = ByteString.EMPTY;
  private ConnectAck connectAck;
  /**
   * null means the field is absent. getQueryReplyBuilder creates it on first call, after which
   * field 8 is present even if nothing is set in it.
   */
  private ReplyData.Builder queryReplyBuilder;
  private ReplyData.Builder echoReplyBuilder;

  EnvelopeBuilder() {
  }

  public EnvelopeBuilder setType(MessageType value) {
    type = value;
    return this;
  }

  public EnvelopeBuilder setId(long value) {
    id = value;
    return this;
  }

  public EnvelopeBuilder setSequence(long value) {
    sequence = value;
    return this;
  }

  public EnvelopeBuilder setStatus(int value) {
    status = value;
    return this;
  }

  public EnvelopeBuilder setMessage(String value) {
    message = value;
    return this;
  }

  public EnvelopeBuilder setPayload(ByteString value) {
    payload = value;
    return this;
  }

  public EnvelopeBuilder setConnectAck(ConnectAck value) {
    connectAck = value;
    return this;
  }

  public ReplyData.Builder getQueryReplyBuilder() {
    if (queryReplyBuilder == null) {
      queryReplyBuilder = ReplyData.newBuilder();
    }
    return queryReplyBuilder;
  }

  public ReplyData.Builder getEchoReplyBuilder() {
    if (echoReplyBuilder == null) {
      echoReplyBuilder = ReplyData.newBuilder();
    }
    return echoReplyBuilder;
  }

  @Override
  public EnvelopeBuilder mergeFrom(Message other) {
    // type is copied unconditionally, while the other scalars are copied only when other holds a
    // non-default value; for example, merging a message with id 0 keeps the builder's id.
    type = other.type;
    if (other.id != 0L) {
      id = other.id;
    }
    if (other.sequence != 0L) {
      sequence = other.sequence;
    }
    if (other.status != 0) {
      status = other.status;
    }
    if (!other.message.isEmpty()) {
      message = other.message;
    }
    if (!other.payload.isEmpty()) {
      payload = other.payload;
    }
    if (other.connectAck != null) {
      connectAck = other.connectAck;
    }
    // Nested bodies are merged field by field into the sub-builder rather than replacing it.
    if (other.queryReply != null) {
      getQueryReplyBuilder().mergeFrom(other.queryReply);
    }
    if (other.echoReply != null) {
      getEchoReplyBuilder().mergeFrom(other.echoReply);
    }
    return this;
  }

  @Override
  public EnvelopeBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
    return mergeFrom(Message.PARSER.parsePartialFrom(input, registry));
  }

  @Override
  public Message getDefaultInstanceForType() {
    return Message.getDefaultInstance();
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public Message build() {
    return buildPartial();
  }

  @Override
  public Message buildPartial() {
    Message result = new Message();
    result.type = type;
    result.id = id;
    result.sequence = sequence;
    result.status = status;
    result.message = message;
    result.payload = payload;
    result.connectAck = connectAck;
    // Each build takes a fresh snapshot of the sub-builders, so later changes to the builder leave
    // an already built Message as it was.
    result.queryReply = queryReplyBuilder == null ? null : queryReplyBuilder.buildPartial();
    result.echoReply = echoReplyBuilder == null ? null : echoReplyBuilder.buildPartial();
    return result;
  }
}
