/*
 * Immutable protobuf message with one string field, number 1, that a Message carries as its
 * connect-ack field; it parses, sizes and writes itself by hand on top of the lite runtime. An
 * instance is not changed after construction, which lets getSerializedSize cache its result, and
 * Builder copies its field into a fresh instance on each build.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * The server's answer to CONNECT, carried in {@link Message} field 7: { message = 1 }.
 */
public final class ConnectAck extends GeneratedMessageLite {
  private static final ConnectAck defaultInstance = new ConnectAck();

  /**
   * Each parse runs the field-reading constructor through this parser; Message reads field 7 with
   * it.
   */
  public static final Parser<ConnectAck> PARSER = new AbstractParser<ConnectAck>() {
    @Override
    public ConnectAck parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry)
        throws InvalidProtocolBufferException {
      return new ConnectAck(input, registry);
    }
  };

  /**
   * The empty string is the default, and an empty value is neither written nor counted in the
   * size.
   */
  private String message = "";
  /**
   * -1 means the size has not been computed yet, since a real size is at least 0.
   */
  private int memoizedSerializedSize = -1;

  private ConnectAck() {
  }

  private ConnectAck(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2); a repeated field 1
          // replaces the earlier value.
          case 10:
            message = input.readString();
            break;
          default:
            // parseUnknownField skips fields this class does not know and returns false on an
            // end-group tag, which ends the loop just as end of input (tag 0) does.
            done = !parseUnknownField(input, registry, tag);
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled instance to the exception, so a caller can see what was read
      // before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
    }
  }

  public static ConnectAck getDefaultInstance() {
    return defaultInstance;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getMessage() {
    return message;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    if (!message.isEmpty()) {
      output.writeString(1, message);
    }
  }

  @Override
  public int getSerializedSize() {
    if (memoizedSerializedSize == -1) {
      memoizedSerializedSize = message.isEmpty() ? 0 : CodedOutputStream.computeStringSize(1, message);
    }
    return memoizedSerializedSize;
  }

  @Override
  public Parser<ConnectAck> getParserForType() {
    return PARSER;
  }

  @Override
  public ConnectAck getDefaultInstanceForType() {
    return defaultInstance;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  @Override
  public Builder toBuilder() {
    return newBuilder().mergeFrom(this);
  }

  @Override
  public String toString() {
    return "message: \"" + message + "\"";
  }

  public static final class Builder extends GeneratedMessageLite.Builder<ConnectAck, Builder> {
    private String message = "";

    private Builder() {
    }

    public Builder setMessage(String value) {
      message = value;
      return this;
    }

    @Override
    public Builder mergeFrom(ConnectAck other) {
      // An empty string in other counts as unset and leaves the builder's value alone, so merging
      // the default instance changes nothing.
      if (!other.message.isEmpty()) {
        message = other.message;
      }
      return this;
    }

    @Override
    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
      return mergeFrom(PARSER.parsePartialFrom(input, registry));
    }

    @Override
    public ConnectAck getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public ConnectAck build() {
      // No field is required, so build cannot fail and is the same as buildPartial.
      return buildPartial();
    }

    @Override
    public ConnectAck buildPartial() {
      ConnectAck result = new ConnectAck();
      result.message = message;
      return result;
    }
  }
}
