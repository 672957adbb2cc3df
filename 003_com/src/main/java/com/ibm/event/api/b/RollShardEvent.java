/*
 * Immutable protocol buffer message for a roll shard event. It carries two optional int64 fields,
 * a timestamp (field 1) and a task ID (field 2), and a one-of detail slot whose only shown member
 * is a b7 message under field 16. Scalar presence lives in the bits of bitField0_, and one-of
 * presence lives in detailCase_. The stream constructor fills these while reading tags, and
 * writeTo and getSerializedSize read the same flags to emit only the fields that are present,
 * followed by the retained unknown fields. Every static parseFrom overload delegates to PARSER.
 */
package com.ibm.event.api.b;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.Builder;
import com.google.protobuf.GeneratedMessage.BuilderParent;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/*
 * Roll shard event: a timestamp, a task ID and the roll shard task details.
 */
@SuppressWarnings("all")
public final class RollShardEvent extends GeneratedMessage implements fx {

    // Use RollShardEvent.newBuilder() to construct.
    private RollShardEvent(Builder<?> builder) {
        // Keeps the unknown fields the builder collected so they survive into the built message.
        super((Builder) builder);
        unknownFields = builder.getUnknownFields();
    }

    /**
     * Used only by the static block to create the default instance, which starts with no fields
     * marked present.
     */
    private RollShardEvent(boolean noInit) {
        unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private static final RollShardEvent defaultInstance;

    public static RollShardEvent getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public RollShardEvent getDefaultInstanceForType() {
        return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    private RollShardEvent(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Zeroes both scalars first, so a field absent from the input reads back as 0.
        initFields();
        int mutable_bitField0_ = 0;
        // Collects unrecognised tags locally; the finally block stores them even when parsing
        // fails part way.
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input; otherwise the tag is field number shifted
                // left 3, OR wire type.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // parseUnknownField returns false on an end-group tag, which ends this
                        // message.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // 8 is (1 << 3) | 0: field 1, varint wire type.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        timestamp_ = input.readInt64();
                        break;
                    }
                    // 16 is (2 << 3) | 0: field 2, varint.
                    case 16: {
                        bitField0_ |= 0x00000002;
                        taskID_ = input.readInt64();
                        break;
                    }
                    // 130 is (16 << 3) | 2: field 16, length-delimited. If field 16 appears twice,
                    // the second copy is merged into the first through subBuilder instead of
                    // replacing it.
                    case 130: {
                        dl subBuilder = null;
                        if (detailCase_ == 16) {
                            subBuilder = ((b7) detail_).toBuilder();
                        }
                        try {
                            detail_ = input.readMessage(b7.c, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((b7) detail_);
                                detail_ = subBuilder.buildPartial();
                            }
                        } catch (InvalidProtocolBufferException e) {
                            throw unwrap(e);
                        }
                        // The case is recorded only after the nested message has been read without
                        // error.
                        detailCase_ = 16;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so callers can inspect what was read before the
            // failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on error alike, so unknownFields is always assigned.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptor getDescriptor() {
        return fu._access$2900();
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return fu._access$3000()
                .ensureFieldAccessorsInitialized(RollShardEvent.class, dk.class);
    }

    public static Parser<RollShardEvent> PARSER =
            new ar();

    @Override
    public Parser<RollShardEvent> getParserForType() {
        return PARSER;
    }

    /**
     * Bit 0x1 marks the timestamp present and bit 0x2 marks the task ID present.
     */
    private int bitField0_;
    private Object detail_;

    /**
     * 0 means no detail is set; 16 means detail_ holds a b7.
     */
    private int detailCase_ = 0;

    public d7 getDetailCase() {
        // Returns d7.valueOf of the current case number, with 0 when nothing is set.
        return d7.valueOf(detailCase_);
    }

    public static final int TIMESTAMP_FIELD_NUMBER = 1;
    private long timestamp_;

    /*
     * Timestamp of the event.
     */
    @Override
    public boolean hasTimestamp() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    /*
     * Timestamp of the event.
     */
    @Override
    public long getTimestamp() {
        // Returns 0 both when the field is absent and when it was set to 0; hasTimestamp tells the
        // two apart.
        return timestamp_;
    }

    public static final int TASK_ID_FIELD_NUMBER = 2;
    private long taskID_;

    /*
     * ID of the task.
     */
    @Override
    public boolean hasTaskID() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    /*
     * ID of the task.
     */
    @Override
    public long getTaskID() {
        // Like getTimestamp, returns 0 when absent; use hasTaskID to check presence.
        return taskID_;
    }

    public static final int ROLL_SHARD_TASK_FIELD_NUMBER = 16;

    /*
     * Roll shard task details.
     */
    @Override
    public boolean hasRollShardTask() {
        // Presence comes from the one-of case, not from bitField0_.
        return detailCase_ == 16;
    }

    /*
     * Roll shard task details.
     */
    @Override
    public b7 getRollShardTask() {
        if (detailCase_ == 16) {
            return (b7) detail_;
        }
        // Falls back to b7's default instance instead of null, so callers always receive a
        // message.
        return b7
                .getDefaultInstance();
    }

    /*
     * Roll shard task details.
     */
    @Override
    public f0 getRollShardTaskOrBuilder() {
        if (detailCase_ == 16) {
            // Returns the same object as getRollShardTask.
            return (b7) detail_;
        }
        return b7
                .getDefaultInstance();
    }

    private void initFields() {
        // detail_ and detailCase_ are not reset here; the field initializer already leaves
        // detailCase_ at 0.
        timestamp_ = 0L;
        taskID_ = 0L;
    }

    /**
     * -1 means not yet computed, 1 means true, 0 means false. No path below stores 0, so
     * isInitialized always returns true.
     */
    private byte memoizedIsInitialized = -1;

    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Computes and caches sizes before writing, since the nested message needs its length
        // prefix.
        getSerializedSize();
        try {
            // Fields go out in ascending field number order (1, 2, 16), followed by the unknown
            // fields.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeInt64(1, timestamp_);
            }
        } catch (IOException e) {
            throw unwrap(e);
        }
        try {
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt64(2, taskID_);
            }
        } catch (IOException e) {
            throw unwrap(e);
        }
        try {
            if (detailCase_ == 16) {
                output.writeMessage(16, (b7) detail_);
            }
        } catch (IOException e) {
            throw unwrap(e);
        }
        // Re-emits the unknown fields kept from parsing, so a parse and rewrite keeps data this
        // type does not know.
        getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;

    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        // The cached value assumes no field changes after the first call.
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // For a timestamp of 5 this adds 2 bytes: a 1-byte tag and a 1-byte varint. A negative
            // value takes a 10-byte varint, giving 11.
            size += CodedOutputStream.computeInt64Size(1, timestamp_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream.computeInt64Size(2, taskID_);
        }
        if (detailCase_ == 16) {
            // Adds the tag, the length varint and the nested message's own size.
            size += CodedOutputStream.computeMessageSize(16, (b7) detail_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    private static final long serialVersionUID = 0L;

    @Override
    protected Object writeReplace()
            throws java.io.ObjectStreamException {
        // Delegates to GeneratedMessage's serializable replacement form.
        return super.writeReplace();
    }

    public static RollShardEvent parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static RollShardEvent parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static RollShardEvent parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static RollShardEvent parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static RollShardEvent parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return PARSER.parseFrom(input);
    }

    public static RollShardEvent parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
    }

    public static RollShardEvent parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        // Reads a varint length prefix first, then exactly that many bytes as one message.
        return PARSER.parseDelimitedFrom(input);
    }

    public static RollShardEvent parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }

    public static RollShardEvent parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return PARSER.parseFrom(input);
    }

    public static RollShardEvent parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
    }

    public static dk newBuilder() {
        return dk._access$3200();
    }

    @Override
    public dk newBuilderForType() {
        return newBuilder();
    }

    public static dk newBuilder(RollShardEvent prototype) {
        // Starts from a fresh builder and merges in every field present in the prototype.
        return newBuilder().mergeFrom(prototype);
    }

    @Override
    public dk toBuilder() {
        return newBuilder(this);
    }

    @Override
    protected dk newBuilderForType(BuilderParent parent) {
        // Creates a builder tied to a parent; the second argument is passed as null.
        dk builder = new dk(parent, null);
        return builder;
    }

    RollShardEvent(CodedInputStream input, ExtensionRegistryLite extensionRegistry, fv marker)
            throws InvalidProtocolBufferException {
        // The marker argument is ignored; this only forwards to the stream constructor.
        this(input, extensionRegistry);
    }

    static boolean _access$3400() {
        // Exposes GeneratedMessage's alwaysUseFieldBuilders flag to the package.
        return alwaysUseFieldBuilders;
    }

    RollShardEvent(Builder builder, fv marker) {
        this(builder);
    }

    static long _access$3602(RollShardEvent message, long value) {
        // These package setters write fields directly and do not reset memoizedSerializedSize, so
        // they must run before getSerializedSize is first called.
        message.timestamp_ = value;
        return value;
    }

    static long _access$3702(RollShardEvent message, long value) {
        message.taskID_ = value;
        return value;
    }

    static Object _access$3802(RollShardEvent message, Object value) {
        message.detail_ = value;
        return value;
    }

    static int _access$3902(RollShardEvent message, int value) {
        // Replaces the whole mask; for example, 0x3 marks both the timestamp and the task ID
        // present.
        message.bitField0_ = value;
        return value;
    }

    static int _access$4002(RollShardEvent message, int value) {
        // Must be kept consistent with detail_: 16 requires detail_ to hold a b7, or the casts in
        // the getters and writeTo fail.
        message.detailCase_ = value;
        return value;
    }

    // Returns the exception unchanged.
    private static IOException unwrap(IOException e) {
        // Lets the catch blocks rethrow an IOException without changing its type.
        return e;
    }

    static {
        // The default instance has both scalars at 0, no presence bits set and detailCase_ 0.
        defaultInstance = new RollShardEvent(true);
        defaultInstance.initFields();
    }

}
