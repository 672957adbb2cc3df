/*
 * Immutable envelope that reads and writes its nine fields in protobuf wire format by hand. The
 * parsing constructor fills fields tag by tag. writeTo and getSerializedSize walk the fields in
 * the same order and skip each one at its default (zero, empty or null), except type, which is
 * always written. The fields are package-private so that EnvelopeBuilder can fill a new instance,
 * and the shown code sets them only before the instance is returned, which is what lets the size
 * be cached.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * The envelope of every request and reply between a client and the server:
 * { type = 1, id = 2, sequence = 3, status = 4, message = 5, payload = 6, connectAck = 7,
 * queryReply = 8, echoReply = 9 }. A reply carries the id of its request. On the wire each
 * envelope is framed by {@link com.ibm.event.api.MessageCodec}.
 */
public final class Message extends GeneratedMessageLite {
  private static final Message defaultInstance = new Message();

  public static final Parser<Message> PARSER = new BeParser();

  /**
   * The default CONNECT applies both when type is absent on the wire and when its number is
   * unknown.
   */
  MessageType type = MessageType.CONNECT;
  long id;
  long sequence;
  int status;
  String message = "";
  ByteString payload = ByteString.EMPTY;
  /**
   * null means the field is absent; each of the three nested bodies is written only when non-null.
   */
  ConnectAck connectAck;
  ReplyData queryReply;
  ReplyData echoReply;
  /**
   * -1 marks the size as not yet computed.
   */
  private int memoizedSerializedSize = -1;

  /**
   * Used for the default instance and by EnvelopeBuilder; every field starts at its default.
   */
  Message() {
  }

  // the third argument only sets this constructor apart for BeParser
  Message(CodedInputStream input, ExtensionRegistryLite registry, Object unused) throws InvalidProtocolBufferException {
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        // Each tag is field number << 3 | wire type: 8, 16, 24 and 32 are the varint fields 1 to
        // 4, and 42 to 74 are the length-delimited fields 5 to 9 (for example, 58 = 7 << 3 | 2).
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8:
            MessageType value = MessageType.valueOf(input.readEnum());
            // MessageType.valueOf returns null for a number it does not list, and type then keeps
            // its prior value instead of becoming null.
            if (value != null) {
              type = value;
            }
            break;
          case 16:
            id = input.readInt64();
            break;
          case 24:
            sequence = input.readInt64();
            break;
          case 32:
            status = input.readInt32();
            break;
          case 42:
            message = input.readString();
            break;
          case 50:
            payload = input.readBytes();
            break;
          case 58:
            // A repeated nested field replaces the earlier one rather than merging into it.
            connectAck = input.readMessage(ConnectAck.PARSER, registry);
            break;
          case 66:
            queryReply = input.readMessage(ReplyData.PARSER, registry);
            break;
          case 74:
            echoReply = input.readMessage(ReplyData.PARSER, registry);
            break;
          default:
            // Skips unknown fields and stops on an end-group tag, just as at end of input.
            done = !parseUnknownField(input, registry, tag);
        }
      }
    } catch (InvalidProtocolBufferException e) {
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
    }
  }

  public static Message getDefaultInstance() {
    return defaultInstance;
  }

  public static EnvelopeBuilder newBuilder() {
    return new EnvelopeBuilder();
  }

  public MessageType getType() {
    return type;
  }

  public long getId() {
    return id;
  }

  public int getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public ByteString getPayload() {
    return payload;
  }

  /**
   * Returns the default instance when the field is absent; its row count of 0 makes Query.isLast
   * treat such a reply as the last one.
   */
  public ReplyData getQueryReply() {
    return queryReply == null ? ReplyData.getDefaultInstance() : queryReply;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // type is written even at its default, so every envelope carries field 1. For type QUERY this
    // is the 2 bytes 0x08 0x03, which matches computeEnumSize in getSerializedSize.
    output.writeEnum(1, type.getNumber());
    if (id != 0L) {
      output.writeInt64(2, id);
    }
    if (sequence != 0L) {
      output.writeInt64(3, sequence);
    }
    if (status != 0) {
      output.writeInt32(4, status);
    }
    if (!message.isEmpty()) {
      output.writeString(5, message);
    }
    if (!payload.isEmpty()) {
      output.writeBytes(6, payload);
    }
    if (connectAck != null) {
      output.writeMessage(7, connectAck);
    }
    if (queryReply != null) {
      output.writeMessage(8, queryReply);
    }
    if (echoReply != null) {
      output.writeMessage(9, echoReply);
    }
  }

  @Override
  public int getSerializedSize() {
    // Reading the field once into a local keeps the check and the return on the same value.
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    size = CodedOutputStream.computeEnumSize(1, type.getNumber());
    if (id != 0L) {
      size += CodedOutputStream.computeInt64Size(2, id);
    }
    if (sequence != 0L) {
      size += CodedOutputStream.computeInt64Size(3, sequence);
    }
    if (status != 0) {
      size += CodedOutputStream.computeInt32Size(4, status);
    }
    if (!message.isEmpty()) {
      size += CodedOutputStream.computeStringSize(5, message);
    }
    if (!payload.isEmpty()) {
      size += CodedOutputStream.computeBytesSize(6, payload);
    }
    if (connectAck != null) {
      size += CodedOutputStream.computeMessageSize(7, connectAck);
    }
    if (queryReply != null) {
      size += CodedOutputStream.computeMessageSize(8, queryReply);
    }
    if (echoReply != null) {
      size += CodedOutputStream.computeMessageSize(9, echoReply);
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public Parser<Message> getParserForType() {
    return PARSER;
  }

  @Override
  public Message getDefaultInstanceForType() {
    return defaultInstance;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public EnvelopeBuilder newBuilderForType() {
    return newBuilder();
  }

  @Override
  public EnvelopeBuilder toBuilder() {
    return newBuilder().mergeFrom(this);
  }

  @Override
  public String toString() {
    // Prints the payload as its byte count only, not its contents.
    StringBuilder sb = new StringBuilder();
    sb.append("type: ").append(type).append("\nid: ").append(id).append("\nsequence: ").append(sequence)
        .append("\nstatus: ").append(status).append("\nmessage: \"").append(message).append("\"\npayload: ")
        .append(payload.size()).append(" bytes\n");
    if (connectAck != null) {
      sb.append("connect_ack { ").append(connectAck).append(" }\n");
    }
    if (queryReply != null) {
      sb.append("query_reply { ").append(queryReply).append(" }\n");
    }
    if (echoReply != null) {
      sb.append("echo_reply { ").append(echoReply).append(" }\n");
    }
    return sb.toString();
  }
}
