/*
 * Holds one protocol buffer message and converts it to and from the wire format. The message has
 * two required int32 values, a shard ID and a leader node ID, and a repeated int32 list of replica
 * node IDs. Messages are built either by the stream-parsing constructor or by the builder-based
 * constructor followed by the static setters near the end. Bits 1 and 2 of bitField0_ record which
 * required values are present. isInitialized and getSerializedSize cache their results in fields
 * that start at -1.
 */
package com.ibm.event.api.b;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b4 extends GeneratedMessage implements fs {
    /**
     * Sets none of the three message fields itself; only the unknown fields are taken from the
     * builder. The values and bitField0_ are assigned afterwards through the static setters
     * further down.
     */
    private b4(GeneratedMessage.Builder builder) {
        super(builder);
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.getUnknownFields();
    }

    /**
     * Used only by the static block for DEFAULT_INSTANCE. The flag is ignored, and the fields stay
     * at Java defaults until initFields runs.
     */
    private b4(boolean noInit) {
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static b4 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public b4 getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tag after tag until tag 0 (end of input), or until parseUnknownField rejects an
     * end-group tag. A tag is the field number shifted left three bits plus the wire type. So 8,
     * 16 and 24 are fields 1, 2 and 3 as varints, and 26 is field 3 length-delimited. Bit 4 of
     * mutableBitField marks that replicaNodeIDs_ has been swapped from the shared empty list to a
     * private ArrayList, so that list is allocated at most once.
     */
    private b4(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.initFields();
        int mutableBitField = 0;
        UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

        try {
            boolean done = false;

            while(!done) {
                int tag = input.readTag();
                switch(tag) {
                case 0:
                    done = true;
                    break;
                case 8:
                    // Setting bit 1 is what makes hasShardID true; a repeated field 1 just
                    // overwrites the earlier value.
                    this.bitField0_ |= 1;
                    this.shardID_ = input.readInt32();
                    break;
                case 16:
                    this.bitField0_ |= 2;
                    this.leaderNodeID_ = input.readInt32();
                    break;
                case 24:
                    // initFields left the shared immutable empty list, and adding to it would
                    // throw, so a fresh ArrayList is needed first.
                    if ((mutableBitField & 4) != 4) {
                        this.replicaNodeIDs_ = new ArrayList();
                        mutableBitField |= 4;
                    }

                    this.replicaNodeIDs_.add(input.readInt32());
                    break;
                case 26:
                    // packed encoding of the replica node IDs
                    int limit = input.pushLimit(input.readRawVarint32());
                    // An empty packed payload allocates nothing and leaves the empty list in
                    // place.
                    if ((mutableBitField & 4) != 4 && input.getBytesUntilLimit() > 0) {
                        this.replicaNodeIDs_ = new ArrayList();
                        mutableBitField |= 4;
                    }

                    while(input.getBytesUntilLimit() > 0) {
                        this.replicaNodeIDs_.add(input.readInt32());
                    }

                    // Restores the outer limit so the following tags are read from the rest of the
                    // message.
                    input.popLimit(limit);
                    break;
                default:
                    // Unrecognised fields are kept in unknownFieldsBuilder so writeTo can emit
                    // them again. A false result ends this message.
                    if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached, so a caller can see what was read before the
            // error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even a message attached to an exception holds
            // an unmodifiable list and its unknown fields.
            if ((mutableBitField & 4) == 4) {
                this.replicaNodeIDs_ = Collections.unmodifiableList(this.replicaNodeIDs_);
            }

            this.unknownFields = unknownFieldsBuilder.build();
            this.makeExtensionsImmutable();
        }

    }

    public static final Descriptor getDescriptor() {
        return d_._access$46500();
    }

    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return d_._access$46600().ensureFieldAccessorsInitialized(b4.class, di.class);
    }

    public Parser<b4> getParserForType() {
        return PARSER;
    }

    public boolean hasShardID() {
        return (this.bitField0_ & 1) == 1;
    }

    public int getShardID() {
        return this.shardID_;
    }

    public boolean hasLeaderNodeID() {
        return (this.bitField0_ & 2) == 2;
    }

    public int getLeaderNodeID() {
        return this.leaderNodeID_;
    }

    public List<Integer> getReplicaNodeIDsList() {
        return this.replicaNodeIDs_;
    }

    public int getReplicaNodeIDsCount() {
        return this.replicaNodeIDs_.size();
    }

    public int getReplicaNodeIDs(int index) {
        return this.replicaNodeIDs_.get(index);
    }

    private void initFields() {
        this.shardID_ = 0;
        this.leaderNodeID_ = 0;
        this.replicaNodeIDs_ = Collections.emptyList();
    }

    public final boolean isInitialized() {
        // memoizedIsInitialized is -1 until the first check and then 1 or 0. Only shardID and
        // leaderNodeID are required; an empty replica list still passes.
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else if (!this.hasShardID()) {
            this.memoizedIsInitialized = 0;
            return false;
        } else if (!this.hasLeaderNodeID()) {
            this.memoizedIsInitialized = 0;
            return false;
        } else {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    public void writeTo(CodedOutputStream output) throws IOException {
        // Fills memoizedSerializedSize before any bytes are written.
        this.getSerializedSize();
        if ((this.bitField0_ & 1) == 1) {
            output.writeInt32(1, this.shardID_);
        }

        if ((this.bitField0_ & 2) == 2) {
            output.writeInt32(2, this.leaderNodeID_);
        }

        // Each replica ID is written unpacked with its own field-3 tag, which is the layout
        // getSerializedSize counts. The parser accepts both the packed and the unpacked layout.
        for(int i = 0; i < this.replicaNodeIDs_.size(); ++i) {
            output.writeInt32(3, this.replicaNodeIDs_.get(i));
        }

        this.getUnknownFields().writeTo(output);
    }

    public int getSerializedSize() {
        // The size is cached after the first call; -1 means not yet computed.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeInt32Size(1, this.shardID_);
            }

            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.leaderNodeID_);
            }

            int dataSize = 0;

            for(int i = 0; i < this.replicaNodeIDs_.size(); ++i) {
                dataSize += CodedOutputStream.computeInt32SizeNoTag(this.replicaNodeIDs_.get(i));
            }

            size += dataSize;
            // Adds one tag byte per element, because field 3 with varint wire type encodes to the
            // single byte 24. For replica IDs 5 and 300, dataSize is 1 + 2 = 3 and the tags add 2,
            // giving 5 bytes; a negative ID takes 10 data bytes.
            size += 1 * this.getReplicaNodeIDsList().size();
            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }
    }

    protected Object writeReplace() throws ObjectStreamException {
        return super.writeReplace();
    }

    public static b4 parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (b4)PARSER.parseFrom(data);
    }

    public static b4 parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (b4)PARSER.parseFrom(data, extensionRegistry);
    }

    public static b4 parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (b4)PARSER.parseFrom(data);
    }

    public static b4 parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (b4)PARSER.parseFrom(data, extensionRegistry);
    }

    public static b4 parseFrom(InputStream input) throws IOException {
        return (b4)PARSER.parseFrom(input);
    }

    public static b4 parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (b4)PARSER.parseFrom(input, extensionRegistry);
    }

    public static b4 parseDelimitedFrom(InputStream input) throws IOException {
        return (b4)PARSER.parseDelimitedFrom(input);
    }

    public static b4 parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (b4)PARSER.parseDelimitedFrom(input, extensionRegistry);
    }

    public static b4 parseFrom(CodedInputStream input) throws IOException {
        return (b4)PARSER.parseFrom(input);
    }

    public static b4 parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (b4)PARSER.parseFrom(input, extensionRegistry);
    }

    public static di newBuilder() {
        return di._access$46800();
    }

    public di newBuilderForType() {
        return newBuilder();
    }

    public static di newBuilder(b4 prototype) {
        // Starts from an empty builder and merges the prototype's values into it; toBuilder
        // applies this to the current message.
        return newBuilder().mergeFrom(prototype);
    }

    public di toBuilder() {
        return newBuilder(this);
    }

    protected di newBuilderForType(BuilderParent parent) {
        return new di(parent, null);
    }

    b4(CodedInputStream input, ExtensionRegistryLite extensionRegistry, ea unused) throws InvalidProtocolBufferException {
        // The third argument is ignored; all parsing is done by the private stream constructor.
        this(input, extensionRegistry);
    }

    // Accessors used by the builder.
    static boolean _access$47000() {
        // Exposes GeneratedMessage's alwaysUseFieldBuilders flag.
        return alwaysUseFieldBuilders;
    }

    b4(GeneratedMessage.Builder builder, ea unused) {
        this(builder);
    }

    static int _access$47202(b4 message, int shardID) {
        // Each setter writes a private field directly and returns the value written. None of them
        // touches bitField0_, so the has methods stay false until _access$47502 stores the bits.
        message.shardID_ = shardID;
        return shardID;
    }

    static int _access$47302(b4 message, int leaderNodeID) {
        message.leaderNodeID_ = leaderNodeID;
        return leaderNodeID;
    }

    static List _access$47402(b4 message, List replicaNodeIDs) {
        message.replicaNodeIDs_ = replicaNodeIDs;
        return replicaNodeIDs;
    }

    static int _access$47502(b4 message, int bitField0) {
        // bitField0_ is replaced whole rather than ORed, so the caller must pass bits 1 and 2
        // together as needed.
        message.bitField0_ = bitField0;
        return bitField0;
    }

    static List _access$47400(b4 message) {
        // Returns the live list reference, not a copy.
        return message.replicaNodeIDs_;
    }

    static {
        PARSER = new ap();
        DEFAULT_INSTANCE = new b4(true);
        // Gives the default instance the empty replica list; without it, getReplicaNodeIDsCount
        // would dereference null.
        b4.DEFAULT_INSTANCE.initFields();
    }

    /**
     * Bit 1 marks shardID_ as set and bit 2 marks leaderNodeID_; replica IDs need no bit, because
     * an empty list means none were sent.
     */
    private int bitField0_;
    private int shardID_;
    public static final int SHARD_ID_FIELD_NUMBER = 1;
    private int leaderNodeID_;
    public static final int LEADER_NODE_ID_FIELD_NUMBER = 2;
    /**
     * Holds the shared empty list, a list passed to the static setter, or the unmodifiable wrapper
     * made at the end of parsing.
     */
    private List<Integer> replicaNodeIDs_;
    public static final int REPLICA_NODE_IDS_FIELD_NUMBER = 3;
    private static final b4 DEFAULT_INSTANCE;
    public static Parser<b4> PARSER;
    private final UnknownFieldSet unknownFields;
    /**
     * -1 means not yet checked, 0 means a required field is missing, and 1 means complete.
     */
    private byte memoizedIsInitialized;
    private int memoizedSerializedSize;
    private static final long serialVersionUID = 0L;
}
