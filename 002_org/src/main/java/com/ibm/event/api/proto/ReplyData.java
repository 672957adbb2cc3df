/*
 * Immutable body of a query or echo reply with three fields: a row count, a timestamp and a block
 * of bytes. It is parsed, sized and written by hand in the same pattern as Message, skipping each
 * field at its default, so a body with no rows, time or data encodes to zero bytes. Its Builder
 * can set the timestamp directly, while row count and data arrive only through mergeFrom.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * The body of a QUERY_REPLY or ECHO_REPLY, carried in {@link Message} fields 8 and 9:
 * { rowCount = 1, timestamp = 2, data = 3 }. A reply without rows is the last one of its request.
 */
public final class ReplyData extends GeneratedMessageLite {
  /**
   * Message.getQueryReply returns this when field 8 is absent, and its row count of 0 marks that
   * reply as the last of its request.
   */
  private static final ReplyData defaultInstance = new ReplyData();

  public static final Parser<ReplyData> PARSER = new AbstractParser<ReplyData>() {
    @Override
    public ReplyData parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry)
        throws InvalidProtocolBufferException {
      return new ReplyData(input, registry);
    }
  };

  /**
   * 0 is both the default and "no rows". Since 0 is never written, a body without rows has no
   * field 1 on the wire and parses back as 0.
   */
  private long rowCount;
  private long timestamp;
  private ByteString data = ByteString.EMPTY;
  private int memoizedSerializedSize = -1;

  private ReplyData() {
  }

  private ReplyData(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        // Tags 8 and 16 are the varint fields 1 and 2; 26 is field 3, length-delimited (3 << 3 |
        // 2).
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8:
            rowCount = input.readInt64();
            break;
          case 16:
            timestamp = input.readInt64();
            break;
          case 26:
            data = input.readBytes();
            break;
          default:
            // Unknown fields are skipped, and an end-group tag ends the loop just as end of input
            // does.
            done = !parseUnknownField(input, registry, tag);
        }
      }
    } catch (InvalidProtocolBufferException e) {
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
    }
  }

  public static ReplyData getDefaultInstance() {
    return defaultInstance;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public long getRowCount() {
    return rowCount;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public ByteString getData() {
    return data;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // int64 is a plain varint, so a negative value costs 10 bytes plus the tag; for example,
    // rowCount 5 takes 2 bytes, while rowCount -1 takes 11.
    if (rowCount != 0L) {
      output.writeInt64(1, rowCount);
    }
    if (timestamp != 0L) {
      output.writeInt64(2, timestamp);
    }
    if (!data.isEmpty()) {
      output.writeBytes(3, data);
    }
  }

  @Override
  public int getSerializedSize() {
    // A body is not changed after construction, so the first computed size stays valid.
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    size = 0;
    if (rowCount != 0L) {
      size += CodedOutputStream.computeInt64Size(1, rowCount);
    }
    if (timestamp != 0L) {
      size += CodedOutputStream.computeInt64Size(2, timestamp);
    }
    if (!data.isEmpty()) {
      size += CodedOutputStream.computeBytesSize(3, data);
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public Parser<ReplyData> getParserForType() {
    return PARSER;
  }

  @Override
  public ReplyData getDefaultInstanceForType() {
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
    return "row_count: " + rowCount + " timestamp: " + timestamp + " data: " + data.size() + " bytes";
  }

  public static final class Builder extends GeneratedMessageLite.Builder<ReplyData, Builder> {
    private long rowCount;
    private long timestamp;
    private ByteString data = ByteString.EMPTY;

    private Builder() {
    }

    public Builder setTimestamp(long value) {
      timestamp = value;
      return this;
    }

    @Override
    public Builder mergeFrom(ReplyData other) {
      // Zero fields in other count as unset, so merging cannot reset a builder field to 0 or
      // empty. For example, merging {rowCount 0, timestamp 7} into {rowCount 3} gives rowCount 3
      // and timestamp 7.
      if (other.rowCount != 0L) {
        rowCount = other.rowCount;
      }
      if (other.timestamp != 0L) {
        timestamp = other.timestamp;
      }
      if (!other.data.isEmpty()) {
        data = other.data;
      }
      return this;
    }

    @Override
    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
      return mergeFrom(PARSER.parsePartialFrom(input, registry));
    }

    @Override
    public ReplyData getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public ReplyData build() {
      // No field is required, so build is buildPartial.
      return buildPartial();
    }

    @Override
    public ReplyData buildPartial() {
      // Each build makes a new instance, so the builder can be reused without changing bodies
      // already built.
      ReplyData result = new ReplyData();
      result.rowCount = rowCount;
      result.timestamp = timestamp;
      result.data = data;
      return result;
    }
  }
}
