/*
 * Holds a protocol buffer message with a required name, a required int32 table group ID and a
 * repeated list of nested b4 messages, and converts it to and from the wire format. The stream
 * constructor parses each shard with b4.PARSER. isInitialized accepts the message only when its
 * own required fields are set and every shard passes b4's own check. The name is stored as an
 * Object so it can hold either a String or the raw ByteString, converted on demand by getName and
 * getNameBytes. Field presence lives in bitField0_, and validity and size are cached in fields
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

public final class b5 extends GeneratedMessage implements ft {
    /**
     * Sets none of the message fields; name, table group ID, shards and bitField0_ are assigned
     * afterwards through the static setters.
     */
    private b5(GeneratedMessage.Builder builder) {
        super(builder);
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.getUnknownFields();
    }

    /**
     * Used only by the static block; the flag is ignored and initFields fills the fields
     * afterwards.
     */
    private b5(boolean noInit) {
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static b5 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public b5 getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Loops over tags until tag 0, or until parseUnknownField rejects an end-group tag. Tag 10 is
     * field 1 length-delimited, 16 is field 2 as a varint, and 26 is field 3 length-delimited,
     * which here carries one whole embedded shard message.
     */
    private b5(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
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
                case 10:
                    // The name is kept as raw bytes with no UTF-8 check at parse time; getName
                    // decodes it later.
                    ByteString nameBytes = input.readBytes();
                    this.bitField0_ |= 1;
                    this.name_ = nameBytes;
                    break;
                case 16:
                    this.bitField0_ |= 2;
                    this.tablegroupID_ = input.readInt32();
                    break;
                case 26:
                    // The shared empty list from initFields cannot be added to, so the first shard
                    // triggers one ArrayList allocation, recorded in bit 4.
                    if ((mutableBitField & 4) != 4) {
                        this.shards_ = new ArrayList();
                        mutableBitField |= 4;
                    }

                    // readMessage reads the length prefix and hands exactly that many bytes to
                    // b4.PARSER.
                    this.shards_.add(input.readMessage(b4.PARSER, extensionRegistry));
                    break;
                default:
                    // Unknown fields are collected so they can be written out again; a false
                    // result ends this message.
                    if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The unfinished message travels with the exception, so a caller can inspect the
            // shards parsed so far.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure, freezing the shard list and fixing the unknown
            // fields.
            if ((mutableBitField & 4) == 4) {
                this.shards_ = Collections.unmodifiableList(this.shards_);
            }

            this.unknownFields = unknownFieldsBuilder.build();
            this.makeExtensionsImmutable();
        }

    }

    public static final Descriptor getDescriptor() {
        return d_._access$45300();
    }

    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return d_._access$45400().ensureFieldAccessorsInitialized(b5.class, dj.class);
    }

    public Parser<b5> getParserForType() {
        return PARSER;
    }

    public boolean hasName() {
        return (this.bitField0_ & 1) == 1;
    }

    public String getName() {
        // Decodes on demand: a ByteString from parsing is converted on each call until valid UTF-8
        // lets the String be cached back into name_. Invalid bytes are returned as
        // replacement-character text every time, and the original bytes are kept for
        // serialization.
        Object ref = this.name_;
        if (ref instanceof String) {
            return (String)ref;
        } else {
            ByteString bytes = (ByteString)ref;
            String value = bytes.toStringUtf8();
            if (bytes.isValidUtf8()) {
                this.name_ = value;
            }

            return value;
        }
    }

    public ByteString getNameBytes() {
        // Does the reverse, caching the UTF-8 encoding so later calls from writeTo and
        // getSerializedSize reuse it.
        Object ref = this.name_;
        if (ref instanceof String) {
            ByteString bytes = ByteString.copyFromUtf8((String)ref);
            this.name_ = bytes;
            return bytes;
        } else {
            return (ByteString)ref;
        }
    }

    public boolean hasTablegroupID() {
        return (this.bitField0_ & 2) == 2;
    }

    public int getTablegroupID() {
        return this.tablegroupID_;
    }

    public List<b4> getShardsList() {
        return this.shards_;
    }

    public List<? extends fs> getShardsOrBuilderList() {
        // Returns the same list as getShardsList, seen through the fs interface that b4
        // implements.
        return this.shards_;
    }

    public int getShardsCount() {
        return this.shards_.size();
    }

    public b4 getShards(int index) {
        return this.shards_.get(index);
    }

    public fs getShardsOrBuilder(int index) {
        return this.shards_.get(index);
    }

    private void initFields() {
        this.name_ = "";
        this.tablegroupID_ = 0;
        this.shards_ = Collections.emptyList();
    }

    public final boolean isInitialized() {
        // Uses the same -1/0/1 cache as b4. After name and table group ID, every shard is checked
        // in order, and the first failing shard stops the loop. An empty shard list passes.
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else if (!this.hasName()) {
            this.memoizedIsInitialized = 0;
            return false;
        } else if (!this.hasTablegroupID()) {
            this.memoizedIsInitialized = 0;
            return false;
        } else {
            for(int i = 0; i < this.getShardsCount(); ++i) {
                if (!this.getShards(i).isInitialized()) {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            }

            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    public void writeTo(CodedOutputStream output) throws IOException {
        // Computes and caches this message's size first; computeMessageSize in that pass also
        // caches each shard's size, which writeMessage reuses for the length prefixes.
        this.getSerializedSize();
        if ((this.bitField0_ & 1) == 1) {
            // getNameBytes is used so that a String name is encoded to UTF-8 once and cached in
            // name_.
            output.writeBytes(1, this.getNameBytes());
        }

        if ((this.bitField0_ & 2) == 2) {
            output.writeInt32(2, this.tablegroupID_);
        }

        for(int i = 0; i < this.shards_.size(); ++i) {
            output.writeMessage(3, this.shards_.get(i));
        }

        this.getUnknownFields().writeTo(output);
    }

    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                // A 4-byte name costs 1 tag byte, 1 length byte and 4 data bytes, for 6 in total.
                size += CodedOutputStream.computeBytesSize(1, this.getNameBytes());
            }

            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.tablegroupID_);
            }

            for(int i = 0; i < this.shards_.size(); ++i) {
                // Each shard adds one tag byte, a varint length and its own size; a 5-byte shard
                // adds 1 + 1 + 5 = 7.
                size += CodedOutputStream.computeMessageSize(3, this.shards_.get(i));
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }
    }

    protected Object writeReplace() throws ObjectStreamException {
        return super.writeReplace();
    }

    public static b5 parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (b5)PARSER.parseFrom(data);
    }

    public static b5 parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (b5)PARSER.parseFrom(data, extensionRegistry);
    }

    public static b5 parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (b5)PARSER.parseFrom(data);
    }

    public static b5 parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (b5)PARSER.parseFrom(data, extensionRegistry);
    }

    public static b5 parseFrom(InputStream input) throws IOException {
        return (b5)PARSER.parseFrom(input);
    }

    public static b5 parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (b5)PARSER.parseFrom(input, extensionRegistry);
    }

    public static b5 parseDelimitedFrom(InputStream input) throws IOException {
        return (b5)PARSER.parseDelimitedFrom(input);
    }

    public static b5 parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (b5)PARSER.parseDelimitedFrom(input, extensionRegistry);
    }

    public static b5 parseFrom(CodedInputStream input) throws IOException {
        return (b5)PARSER.parseFrom(input);
    }

    public static b5 parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (b5)PARSER.parseFrom(input, extensionRegistry);
    }

    public static dj newBuilder() {
        return dj._access$45600();
    }

    public dj newBuilderForType() {
        return newBuilder();
    }

    public static dj newBuilder(b5 prototype) {
        // Merges the prototype into a fresh builder; toBuilder applies this to the current
        // message.
        return newBuilder().mergeFrom(prototype);
    }

    public dj toBuilder() {
        return newBuilder(this);
    }

    protected dj newBuilderForType(BuilderParent parent) {
        return new dj(parent, null);
    }

    b5(CodedInputStream input, ExtensionRegistryLite extensionRegistry, ea unused) throws InvalidProtocolBufferException {
        // The third argument is ignored and parsing runs in the private stream constructor.
        this(input, extensionRegistry);
    }

    // Accessors used by the builder.
    static boolean _access$45800() {
        // Returns GeneratedMessage's alwaysUseFieldBuilders flag; _access$46400 below returns the
        // same flag.
        return alwaysUseFieldBuilders;
    }

    b5(GeneratedMessage.Builder builder, ea unused) {
        this(builder);
    }

    static Object _access$46002(b5 message, Object name) {
        // Stores a String or a ByteString unchanged and leaves bitField0_ alone, so hasName stays
        // false until _access$46302 sets bit 1.
        message.name_ = name;
        return name;
    }

    static int _access$46102(b5 message, int tablegroupID) {
        message.tablegroupID_ = tablegroupID;
        return tablegroupID;
    }

    static List _access$46202(b5 message, List shards) {
        message.shards_ = shards;
        return shards;
    }

    static int _access$46302(b5 message, int bitField0) {
        // Overwrites the whole presence word, so bits 1 and 2 must be passed together.
        message.bitField0_ = bitField0;
        return bitField0;
    }

    static Object _access$46000(b5 message) {
        // Returns the raw name_, which may be either a String or a ByteString.
        return message.name_;
    }

    static List _access$46200(b5 message) {
        // Returns the live shard list, not a copy.
        return message.shards_;
    }

    static boolean _access$46400() {
        return alwaysUseFieldBuilders;
    }

    static {
        PARSER = new aq();
        DEFAULT_INSTANCE = new b5(true);
        // Sets the name to the empty String and the shard list to the shared empty list, so the
        // default instance's getName returns "" and getShardsCount returns 0.
        b5.DEFAULT_INSTANCE.initFields();
    }

    private int bitField0_;
    /**
     * Holds a String or a ByteString, switched by getName and getNameBytes as described there.
     */
    private Object name_;
    public static final int NAME_FIELD_NUMBER = 1;
    private int tablegroupID_;
    public static final int TABLEGROUP_ID_FIELD_NUMBER = 2;
    /**
     * Holds the shared empty list, a list passed to the static setter, or the unmodifiable list
     * made after parsing.
     */
    private List<b4> shards_;
    public static final int SHARDS_FIELD_NUMBER = 3;
    private static final b5 DEFAULT_INSTANCE;
    public static Parser<b5> PARSER;
    private final UnknownFieldSet unknownFields;
    /**
     * Cached isInitialized result: -1 means not yet checked, 0 means incomplete and 1 means
     * complete.
     */
    private byte memoizedIsInitialized;
    private int memoizedSerializedSize;
    private static final long serialVersionUID = 0L;
}
