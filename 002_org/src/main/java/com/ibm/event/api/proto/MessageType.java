package com.ibm.event.api.proto;

import com.google.protobuf.Internal;

/**
 * The kind of a {@link Message}: the requests a client sends and the replies of the server.
 */
public enum MessageType implements Internal.EnumLite {
  CONNECT(1),
  CONNECT_ACK(2),
  QUERY(3),
  QUERY_REPLY(4),
  QUERY_CANCEL(5),
  CLOSE_CURSORS(6),
  CLOSE_HANDLE(7),
  ECHO(8),
  ECHO_REPLY(9);

  private final int value;

  MessageType(int value) {
    this.value = value;
  }

  public final int getNumber() {
    return value;
  }

  public static MessageType valueOf(int value) {
    for (MessageType type : values()) {
      if (type.value == value) {
        return type;
      }
    }
    return null;
  }
}
