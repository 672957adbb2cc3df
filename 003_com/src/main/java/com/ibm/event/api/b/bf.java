/*
 * Holds one immutable protobuf message and converts it to and from the wire format. It has text
 * fields numbered 1, 2 and 4 and an int32 field numbered 3. The private stream constructor reads
 * tags into fields and sets a presence bit in bitField0_ for each one it meets. The has* methods
 * test those bits, and writeTo and getSerializedSize emit only fields whose bit is set, followed
 * by any unknown fields. Text fields are held as either String or ByteString, and the getters
 * convert between the two on demand and cache the result. isInitialized accepts the message only
 * when fields 1 and 4 are present.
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

public final class bf extends GeneratedMessage implements ew {
   private static final bf defaultInstance;
   /**
    * Fields whose tags the parser does not recognise are kept here, so writeTo re-emits them and
    * getSerializedSize counts them.
    */
   private final UnknownFieldSet unknownFields;
   public static Parser<bf> PARSER = new q();
   /**
    * Presence bits: 1 is database, 2 is tablegroup, 4 is shardid and 8 is enginestate. For
    * example, 9 (1 | 8) means database and enginestate are present, which is enough for
    * isInitialized.
    */
   private int bitField0_;
   public static final int DATABASE_FIELD_NUMBER = 1;
   /**
    * Holds a String or a ByteString, never both. The same holds for tablegroup_ and enginestate_.
    */
   private Object database_;
   public static final int TABLEGROUP_FIELD_NUMBER = 2;
   private Object tablegroup_;
   public static final int SHARDID_FIELD_NUMBER = 3;
   private int shardid_;
   public static final int ENGINESTATE_FIELD_NUMBER = 4;
   private Object enginestate_;
   /**
    * The value -1 means not yet computed, 0 means incomplete and 1 means complete.
    */
   private byte memoizedIsInitialized;
   /**
    * Stays -1 until the first getSerializedSize call, then holds the byte count.
    */
   private int memoizedSerializedSize;
   private static final long serialVersionUID = 0L;

   private bf(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = builder.getUnknownFields();
   }

   /**
    * Leaves the text fields null until initFields runs; the static initializer calls it right
    * after this constructor.
    */
   private bf(boolean noInit) {
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
   }

   public static bf getDefaultInstance() {
      return defaultInstance;
   }

   public bf getDefaultInstanceForType() {
      return defaultInstance;
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   private bf(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      // Sets the defaults first, so fields missing from the input read as "" or 0 instead of null.
      this.initFields();
      int mutableBitField0 = 0;
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

      try {
         boolean done = false;

         while(!done) {
            // A tag is (field number << 3) | wire type, and readTag returns 0 at the end of input.
            int tag = input.readTag();
            switch(tag) {
            case 0:
               done = true;
               break;
            // 10 is (1 << 3) | 2, field 1 length-delimited. The bytes are stored undecoded, and
            // getDatabase decodes them later. If the field appears twice, the later value
            // overwrites the earlier one.
            case 10: {
               ByteString bytes = input.readBytes();
               this.bitField0_ |= 1;
               this.database_ = bytes;
               break;
            }
            case 18: {
               ByteString bytes = input.readBytes();
               this.bitField0_ |= 2;
               this.tablegroup_ = bytes;
               break;
            }
            // 24 is (3 << 3) | 0, field 3 as a varint.
            case 24:
               this.bitField0_ |= 4;
               this.shardid_ = input.readInt32();
               break;
            // 34 is (4 << 3) | 2, field 4 length-delimited.
            case 34: {
               ByteString bytes = input.readBytes();
               this.bitField0_ |= 8;
               this.enginestate_ = bytes;
               break;
            }
            default:
               // Unrecognised fields go into unknownFieldsBuilder. A false return, as for an
               // end-group tag, stops parsing.
               if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                  done = true;
               }
            }
         }
      } catch (InvalidProtocolBufferException e) {
         // Attaches the partly filled message, so the caller can see which fields were read before
         // the failure.
         throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
         throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
      } finally {
         // Runs on failure too, so an unfinished message still carries the unknown fields read so
         // far.
         this.unknownFields = unknownFieldsBuilder.build();
         this.makeExtensionsImmutable();
      }

   }

   public static final Descriptor getDescriptor() {
      return d_._access$21700();
   }

   protected FieldAccessorTable internalGetFieldAccessorTable() {
      return d_._access$21800().ensureFieldAccessorsInitialized(bf.class, cu.class);
   }

   public Parser<bf> getParserForType() {
      return PARSER;
   }

   public boolean hasDatabase() {
      return (this.bitField0_ & 1) == 1;
   }

   /**
    * Decodes the bytes as UTF-8 but caches the String only when the bytes are valid UTF-8. Invalid
    * bytes are decoded again on each call, and getDatabaseBytes keeps returning the original
    * bytes.
    */
   public String getDatabase() {
      Object ref = this.database_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bytes = (ByteString)ref;
         String value = bytes.toStringUtf8();
         if (bytes.isValidUtf8()) {
            this.database_ = value;
         }

         return value;
      }
   }

   /**
    * Encodes a String once and stores the ByteString in its place, so later calls and
    * serialization reuse it.
    */
   public ByteString getDatabaseBytes() {
      Object ref = this.database_;
      if (ref instanceof String) {
         ByteString bytes = ByteString.copyFromUtf8((String)ref);
         this.database_ = bytes;
         return bytes;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasTablegroup() {
      return (this.bitField0_ & 2) == 2;
   }

   /**
    * Decodes and caches the same way as getDatabase.
    */
   public String getTablegroup() {
      Object ref = this.tablegroup_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bytes = (ByteString)ref;
         String value = bytes.toStringUtf8();
         if (bytes.isValidUtf8()) {
            this.tablegroup_ = value;
         }

         return value;
      }
   }

   public ByteString getTablegroupBytes() {
      Object ref = this.tablegroup_;
      if (ref instanceof String) {
         ByteString bytes = ByteString.copyFromUtf8((String)ref);
         this.tablegroup_ = bytes;
         return bytes;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasShardid() {
      return (this.bitField0_ & 4) == 4;
   }

   public int getShardid() {
      return this.shardid_;
   }

   public boolean hasEnginestate() {
      return (this.bitField0_ & 8) == 8;
   }

   /**
    * Decodes and caches the same way as getDatabase.
    */
   public String getEnginestate() {
      Object ref = this.enginestate_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bytes = (ByteString)ref;
         String value = bytes.toStringUtf8();
         if (bytes.isValidUtf8()) {
            this.enginestate_ = value;
         }

         return value;
      }
   }

   public ByteString getEnginestateBytes() {
      Object ref = this.enginestate_;
      if (ref instanceof String) {
         ByteString bytes = ByteString.copyFromUtf8((String)ref);
         this.enginestate_ = bytes;
         return bytes;
      } else {
         return (ByteString)ref;
      }
   }

   /**
    * Leaves bitField0_ untouched, so every has* method still returns false after this runs.
    */
   private void initFields() {
      this.database_ = "";
      this.tablegroup_ = "";
      this.shardid_ = 0;
      this.enginestate_ = "";
   }

   /**
    * The result is computed once and cached in memoizedIsInitialized. Fields 2 and 3 do not affect
    * it.
    */
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else if (!this.hasDatabase()) {
         this.memoizedIsInitialized = 0;
         return false;
      } else if (!this.hasEnginestate()) {
         this.memoizedIsInitialized = 0;
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   public void writeTo(CodedOutputStream output) throws IOException {
      // Computing the size first fills memoizedSerializedSize. Through the get*Bytes calls it also
      // swaps any String field for its ByteString, so the writes below reuse the encoded bytes.
      this.getSerializedSize();

      try {
         // Fields are written in ascending number order, and unknown fields come last.
         if ((this.bitField0_ & 1) == 1) {
            output.writeBytes(1, this.getDatabaseBytes());
         }
      } catch (IOException e) {
         throw unwrap(e);
      }

      try {
         if ((this.bitField0_ & 2) == 2) {
            output.writeBytes(2, this.getTablegroupBytes());
         }
      } catch (IOException e) {
         throw unwrap(e);
      }

      try {
         if ((this.bitField0_ & 4) == 4) {
            output.writeInt32(3, this.shardid_);
         }
      } catch (IOException e) {
         throw unwrap(e);
      }

      try {
         if ((this.bitField0_ & 8) == 8) {
            output.writeBytes(4, this.getEnginestateBytes());
         }
      } catch (IOException e) {
         throw unwrap(e);
      }

      this.getUnknownFields().writeTo(output);
   }

   /**
    * Example: with only database "ab" set, the size is 1 tag byte + 1 length byte + 2 data bytes =
    * 4. Adding shardid -1 adds 1 + 10 = 11, because a negative int32 is written as a 10-byte
    * varint. The cache is never cleared in this class.
    */
   public int getSerializedSize() {
      int size = this.memoizedSerializedSize;
      if (size != -1) {
         return size;
      } else {
         int total = 0;
         if ((this.bitField0_ & 1) == 1) {
            total += CodedOutputStream.computeBytesSize(1, this.getDatabaseBytes());
         }

         if ((this.bitField0_ & 2) == 2) {
            total += CodedOutputStream.computeBytesSize(2, this.getTablegroupBytes());
         }

         if ((this.bitField0_ & 4) == 4) {
            total += CodedOutputStream.computeInt32Size(3, this.shardid_);
         }

         if ((this.bitField0_ & 8) == 8) {
            total += CodedOutputStream.computeBytesSize(4, this.getEnginestateBytes());
         }

         total += this.getUnknownFields().getSerializedSize();
         this.memoizedSerializedSize = total;
         return total;
      }
   }

   protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
   }

   public static bf parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (bf)PARSER.parseFrom(data);
   }

   public static bf parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (bf)PARSER.parseFrom(data, extensionRegistry);
   }

   public static bf parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (bf)PARSER.parseFrom(data);
   }

   public static bf parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (bf)PARSER.parseFrom(data, extensionRegistry);
   }

   public static bf parseFrom(InputStream input) throws IOException {
      return (bf)PARSER.parseFrom(input);
   }

   public static bf parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (bf)PARSER.parseFrom(input, extensionRegistry);
   }

   public static bf parseDelimitedFrom(InputStream input) throws IOException {
      return (bf)PARSER.parseDelimitedFrom(input);
   }

   public static bf parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (bf)PARSER.parseDelimitedFrom(input, extensionRegistry);
   }

   public static bf parseFrom(CodedInputStream input) throws IOException {
      return (bf)PARSER.parseFrom(input);
   }

   public static bf parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (bf)PARSER.parseFrom(input, extensionRegistry);
   }

   public static cu newBuilder() {
      return cu._access$22000();
   }

   public cu newBuilderForType() {
      return newBuilder();
   }

   public static cu newBuilder(bf prototype) {
      return newBuilder().mergeFrom(prototype);
   }

   public cu toBuilder() {
      return newBuilder(this);
   }

   protected cu newBuilderForType(BuilderParent parent) {
      return new cu(parent, (ea)null);
   }

   bf(GeneratedMessage.Builder builder, ea unused) {
      this(builder);
   }

   bf(CodedInputStream input, ExtensionRegistryLite extensionRegistry, ea unused) throws InvalidProtocolBufferException {
      this(input, extensionRegistry);
   }

   // Accessors used by the builder
   static boolean _access$22200() {
      return alwaysUseFieldBuilders;
   }

   /**
    * Each of these setters writes one field and returns the value. Presence bits change only
    * through _access$22802, so a field set here reads as absent to the has* methods and writeTo
    * until its bit is also set.
    */
   static Object _access$22402(bf message, Object database) {
      message.database_ = database;
      return database;
   }

   static Object _access$22502(bf message, Object tablegroup) {
      message.tablegroup_ = tablegroup;
      return tablegroup;
   }

   static int _access$22602(bf message, int shardid) {
      message.shardid_ = shardid;
      return shardid;
   }

   static Object _access$22702(bf message, Object enginestate) {
      message.enginestate_ = enginestate;
      return enginestate;
   }

   static int _access$22802(bf message, int bitField0) {
      message.bitField0_ = bitField0;
      return bitField0;
   }

   static Object _access$22400(bf message) {
      return message.database_;
   }

   static Object _access$22500(bf message) {
      return message.tablegroup_;
   }

   static Object _access$22700(bf message) {
      return message.enginestate_;
   }

   /**
    * Returns its argument unchanged, so each catch rethrows the original exception.
    */
   private static IOException unwrap(IOException e) {
      return e;
   }

   static {
      // The default instance has every field at its default and no presence bits set.
      defaultInstance = new bf(true);
      defaultInstance.initFields();
   }
}
