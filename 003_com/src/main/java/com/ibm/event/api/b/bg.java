/*
 * Holds one immutable protobuf message and converts it to and from the wire format. It has an
 * int32 field 1, a bytes field 2 and an int64 field 3. The private stream constructor reads tags
 * into fields and sets a presence bit in bitField0_ for each one. The has* methods test those
 * bits, and writeTo and getSerializedSize emit only the marked fields, followed by any unknown
 * fields. isInitialized accepts the message only when fields 1 and 2 are present. The static parse
 * methods delegate to PARSER, and the _access methods let code in the package set fields and
 * presence bits directly.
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

public final class bg extends GeneratedMessage implements ex {
   private static final bg defaultInstance;
   /**
    * Unrecognised fields are kept here and re-emitted by writeTo.
    */
   private final UnknownFieldSet unknownFields;
   public static Parser<bg> PARSER = new r();
   /**
    * Presence bits: 1 is handle, 2 is payload and 4 is transactionId. For example, 3 passes
    * isInitialized, while 4 alone fails it.
    */
   private int bitField0_;
   public static final int HANDLE_FIELD_NUMBER = 1;
   private int handle_;
   public static final int PAYLOAD_FIELD_NUMBER = 2;
   /**
    * Kept as raw bytes with no text conversion, unlike the text fields in bf.
    */
   private ByteString payload_;
   public static final int TRANSACTIONID_FIELD_NUMBER = 3;
   private long transactionId_;
   /**
    * The value -1 means not yet computed, 0 means incomplete and 1 means complete.
    */
   private byte memoizedIsInitialized;
   private int memoizedSerializedSize;
   private static final long serialVersionUID = 0L;

   private bg(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = builder.getUnknownFields();
   }

   /**
    * Leaves the fields unset until initFields runs in the static initializer.
    */
   private bg(boolean noInit) {
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
   }

   public static bg getDefaultInstance() {
      return defaultInstance;
   }

   public bg getDefaultInstanceForType() {
      return defaultInstance;
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   private bg(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      // Sets the defaults first, so missing fields read as 0 or empty bytes.
      this.initFields();
      int mutableBitField0 = 0;
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

      try {
         boolean done = false;

         while(!done) {
            int tag = input.readTag();
            switch(tag) {
            case 0:
               done = true;
               break;
            // 8 is (1 << 3) | 0, field 1 as a varint.
            case 8:
               this.bitField0_ |= 1;
               this.handle_ = input.readInt32();
               break;
            // 18 is (2 << 3) | 2, field 2 length-delimited. If it repeats, the last occurrence
            // wins.
            case 18:
               this.bitField0_ |= 2;
               this.payload_ = input.readBytes();
               break;
            // 24 is (3 << 3) | 0, field 3 read as a 64-bit varint.
            case 24:
               this.bitField0_ |= 4;
               this.transactionId_ = input.readInt64();
               break;
            default:
               // A false return, as for an end-group tag, ends the loop. Other unknown fields are
               // collected in unknownFieldsBuilder.
               if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                  done = true;
               }
            }
         }
      } catch (InvalidProtocolBufferException e) {
         // Attaches the partly read message to the error.
         throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
         throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
      } finally {
         // Runs even when parsing fails, so the partial message keeps the unknown fields seen.
         this.unknownFields = unknownFieldsBuilder.build();
         this.makeExtensionsImmutable();
      }

   }

   public static final Descriptor getDescriptor() {
      return d_._access$33300();
   }

   protected FieldAccessorTable internalGetFieldAccessorTable() {
      return d_._access$33400().ensureFieldAccessorsInitialized(bg.class, cv.class);
   }

   public Parser<bg> getParserForType() {
      return PARSER;
   }

   public boolean hasHandle() {
      return (this.bitField0_ & 1) == 1;
   }

   public int getHandle() {
      return this.handle_;
   }

   public boolean hasPayload() {
      return (this.bitField0_ & 2) == 2;
   }

   public ByteString getPayload() {
      return this.payload_;
   }

   public boolean hasTransactionId() {
      return (this.bitField0_ & 4) == 4;
   }

   public long getTransactionId() {
      return this.transactionId_;
   }

   /**
    * Does not touch bitField0_, so the defaults read as absent.
    */
   private void initFields() {
      this.handle_ = 0;
      this.payload_ = ByteString.EMPTY;
      this.transactionId_ = 0L;
   }

   /**
    * The result is cached after the first call. transactionId is not required.
    */
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else if (!this.hasHandle()) {
         this.memoizedIsInitialized = 0;
         return false;
      } else if (!this.hasPayload()) {
         this.memoizedIsInitialized = 0;
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   public void writeTo(CodedOutputStream output) throws IOException {
      // Computes and caches the total size before any bytes are written.
      this.getSerializedSize();

      try {
         // Fields are written in number order, and unknown fields come last.
         if ((this.bitField0_ & 1) == 1) {
            output.writeInt32(1, this.handle_);
         }
      } catch (IOException e) {
         throw unwrap(e);
      }

      try {
         if ((this.bitField0_ & 2) == 2) {
            output.writeBytes(2, this.payload_);
         }
      } catch (IOException e) {
         throw unwrap(e);
      }

      try {
         if ((this.bitField0_ & 4) == 4) {
            output.writeInt64(3, this.transactionId_);
         }
      } catch (IOException e) {
         throw unwrap(e);
      }

      this.getUnknownFields().writeTo(output);
   }

   /**
    * Example: handle 5 with a 3-byte payload gives (1 + 1) + (1 + 1 + 3) = 7. Adding transactionId
    * 300 adds 1 + 2 = 3, because 300 needs two varint bytes. The cached total is never reset here.
    */
   public int getSerializedSize() {
      int size = this.memoizedSerializedSize;
      if (size != -1) {
         return size;
      } else {
         int total = 0;
         if ((this.bitField0_ & 1) == 1) {
            total += CodedOutputStream.computeInt32Size(1, this.handle_);
         }

         if ((this.bitField0_ & 2) == 2) {
            total += CodedOutputStream.computeBytesSize(2, this.payload_);
         }

         if ((this.bitField0_ & 4) == 4) {
            total += CodedOutputStream.computeInt64Size(3, this.transactionId_);
         }

         total += this.getUnknownFields().getSerializedSize();
         this.memoizedSerializedSize = total;
         return total;
      }
   }

   protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
   }

   public static bg parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (bg)PARSER.parseFrom(data);
   }

   public static bg parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (bg)PARSER.parseFrom(data, extensionRegistry);
   }

   public static bg parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (bg)PARSER.parseFrom(data);
   }

   public static bg parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (bg)PARSER.parseFrom(data, extensionRegistry);
   }

   public static bg parseFrom(InputStream input) throws IOException {
      return (bg)PARSER.parseFrom(input);
   }

   public static bg parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (bg)PARSER.parseFrom(input, extensionRegistry);
   }

   public static bg parseDelimitedFrom(InputStream input) throws IOException {
      return (bg)PARSER.parseDelimitedFrom(input);
   }

   public static bg parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (bg)PARSER.parseDelimitedFrom(input, extensionRegistry);
   }

   public static bg parseFrom(CodedInputStream input) throws IOException {
      return (bg)PARSER.parseFrom(input);
   }

   public static bg parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (bg)PARSER.parseFrom(input, extensionRegistry);
   }

   public static cv newBuilder() {
      return cv._access$33600();
   }

   public cv newBuilderForType() {
      return newBuilder();
   }

   public static cv newBuilder(bg prototype) {
      return newBuilder().mergeFrom(prototype);
   }

   public cv toBuilder() {
      return newBuilder(this);
   }

   protected cv newBuilderForType(BuilderParent parent) {
      return new cv(parent, (ea)null);
   }

   bg(GeneratedMessage.Builder builder, ea unused) {
      this(builder);
   }

   bg(CodedInputStream input, ExtensionRegistryLite extensionRegistry, ea unused) throws InvalidProtocolBufferException {
      this(input, extensionRegistry);
   }

   // Accessors used by the builder
   static boolean _access$33800() {
      return alwaysUseFieldBuilders;
   }

   /**
    * Each of these setters writes one field and returns the value. Presence bits change only
    * through _access$34302, so a field set here reads as absent until its bit is also set.
    */
   static int _access$34002(bg message, int handle) {
      message.handle_ = handle;
      return handle;
   }

   static ByteString _access$34102(bg message, ByteString payload) {
      message.payload_ = payload;
      return payload;
   }

   static long _access$34202(bg message, long transactionId) {
      message.transactionId_ = transactionId;
      return transactionId;
   }

   static int _access$34302(bg message, int bitField0) {
      message.bitField0_ = bitField0;
      return bitField0;
   }

   /**
    * Returns its argument unchanged, so each catch rethrows the original exception.
    */
   private static IOException unwrap(IOException e) {
      return e;
   }

   static {
      // The default instance has all fields at their defaults and no presence bits set.
      defaultInstance = new bg(true);
      defaultInstance.initFields();
   }
}
