/*
 * Holds one protocol buffer message and converts it to and from the wire format. The message has
 * an optional sql string (field 1), a repeated list of br payloads (field 3), an optional 64-bit
 * transactionId (field 4) and a repeated stqSchedules list (field 5). The stream constructor fills
 * the fields and records which scalars are present in bitField0_. writeTo emits only those fields,
 * relying on getSerializedSize having cached sizes first. After construction the lists are
 * read-only, and builder code changes fields only through the static _access$ setters.
 */
package com.ibm.event.api.b;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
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

/**
 * Fields do not change after construction, apart from the cached size and validity values and the
 * lazy String/ByteString swap in sql_ that getSql and getSqlBytes perform on read.
 */
public final class bq extends GeneratedMessage implements e_ {
  /**
   * Shared empty message built in the static block and returned by both default-instance getters.
   */
  private static final bq defaultInstance;
  private final UnknownFieldSet unknownFields;
  /**
   * Every static parseFrom and parseDelimitedFrom overload delegates to this parser, and
   * getParserForType returns it.
   */
  public static Parser<bq> c = new ab();
  /**
   * Presence bits: 0x1 is set when sql was read or set, and 0x2 when transactionId was; repeated
   * fields need no bit because an empty list means absent.
   */
  private int bitField0_;
  /**
   * e, g, i and k equal the field numbers 1, 3, 4 and 5 that writeTo and getSerializedSize pass as
   * literals.
   */
  public static final int e = 1;
  /**
   * Holds either a String or a UTF-8 ByteString; the accessors swap one form for the other and
   * cache the result here.
   */
  private Object sql_;
  public static final int g = 3;
  private List<br> payloads_;
  public static final int i = 4;
  private long transactionId_;
  public static final int k = 5;
  private List<bu> stqSchedules_;
  /**
   * Tri-state cache for isInitialized: -1 means not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * Cached wire size, with -1 meaning not yet computed; computed once because the fields do not
   * change after construction.
   */
  private int memoizedSerializedSize = -1;
  private static final long serialVersionUID = 0L;

  static {
    // Built through the boolean constructor, which bypasses any builder, and then given default
    // values by initFields.
    defaultInstance = new bq(true);
    defaultInstance.initFields();
  }

  private bq(GeneratedMessage.Builder<?> paramBuilder) {
    super(paramBuilder);
    // Unknown fields from the builder are kept so that writeTo and getSerializedSize include them
    // again.
    this.unknownFields = paramBuilder.getUnknownFields();
  }

  private bq(boolean paramBoolean) {
    // The flag is not read; it only selects this constructor for the default instance.
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static bq getDefaultInstance() {
    return defaultInstance;
  }

  public bq getDefaultInstanceForType() {
    return defaultInstance;
  }

  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  private bq(CodedInputStream paramCodedInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws InvalidProtocolBufferException {
    // Defaults are set first, so fields absent from the input keep empty values instead of null.
    initFields();
    // Local mask recording which repeated lists were replaced by a mutable ArrayList during this
    // parse: 0x2 for payloads and 0x8 for stqSchedules.
    int j = 0;
    UnknownFieldSet.Builder localBuilder = UnknownFieldSet.newBuilder();
    try {
      boolean bool = false;
      while (!bool) {
        // A tag is the field number shifted left by three, ORed with the wire type; 0 signals the
        // end of input.
        int i = paramCodedInputStream.readTag();
        switch (i) {
        case 0:
          bool = true;
          break;
        default:
          // Unrecognized tags are stored in localBuilder; a false return, which means an end-group
          // tag, stops the loop.
          if (!parseUnknownField(paramCodedInputStream, localBuilder, paramExtensionRegistryLite, i))
            bool = true;
          break;
        // Tag 10 is field 1 with wire type 2 (length-delimited); sql is stored as raw bytes and
        // decoded only when getSql is first called.
        case 10:
          ByteString localByteString = paramCodedInputStream.readBytes();
          this.bitField0_ |= 1;
          this.sql_ = localByteString;
          break;
        case 26:
          // Tag 26 is field 3, length-delimited. The first payload replaces the shared empty list
          // from initFields with a mutable list, and later payloads append to it.
          if ((j & 0x2) != 2) {
            this.payloads_ = new ArrayList<>();
            j |= 2;
          }
          this.payloads_.add(paramCodedInputStream.readMessage(br.c, paramExtensionRegistryLite));
          break;
        // Tag 32 is field 4 with wire type 0 (varint); if field 4 appears more than once, the last
        // value wins.
        case 32:
          this.bitField0_ |= 2;
          this.transactionId_ = paramCodedInputStream.readInt64();
          break;
        // Tag 42 is field 5, length-delimited; as the last case it leaves the switch without a
        // break.
        case 42:
          if ((j & 0x8) != 8) {
            this.stqSchedules_ = new ArrayList<>();
            j |= 8;
          }
          this.stqSchedules_.add(paramCodedInputStream.readMessage(bu.c, paramExtensionRegistryLite));
        }
      }
    }
    catch (InvalidProtocolBufferException localInvalidProtocolBufferException) {
      // Attaches the partly filled message so callers can see what was read before the error.
      throw localInvalidProtocolBufferException.setUnfinishedMessage(this);
    } catch (IOException localIOException) {
      // Other I/O failures are rewrapped as InvalidProtocolBufferException, keeping only the
      // message text.
      throw new InvalidProtocolBufferException(localIOException.getMessage()).setUnfinishedMessage(this);
    }
    finally
    {
      // Runs on success and on failure, so even a partial message hands out read-only lists; a
      // list never created stays the immutable empty list.
      if ((j & 0x2) == 2)
        this.payloads_ = Collections.unmodifiableList(this.payloads_);
      if ((j & 0x8) == 8)
        this.stqSchedules_ = Collections.unmodifiableList(this.stqSchedules_);
      this.unknownFields = localBuilder.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return d_._access$28900();
  }

  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    return d_._access$29000().ensureFieldAccessorsInitialized(bq.class, c5.class);
  }

  public Parser<bq> getParserForType() {
    return c;
  }

  public boolean hasSql() {
    return (this.bitField0_ & 0x1) == 1;
  }

  /**
   * Decodes stored bytes on demand. The String is cached only when the bytes are valid UTF-8, so
   * invalid input is decoded again on every call and getSqlBytes still returns the original bytes.
   */
  public String getSql() {
    Object localObject = this.sql_;
    if ((localObject instanceof String)) {
      return (String)localObject;
    }
    ByteString localByteString = (ByteString)localObject;
    String str = localByteString.toStringUtf8();
    if (localByteString.isValidUtf8())
      this.sql_ = str;
    return str;
  }

  /**
   * Encodes a String value to UTF-8 once and caches the bytes, so later size and write calls reuse
   * them.
   */
  public ByteString getSqlBytes() {
    Object localObject = this.sql_;
    if ((localObject instanceof String)) {
      ByteString localByteString = ByteString.copyFromUtf8((String)localObject);
      this.sql_ = localByteString;
      return localByteString;
    }
    return (ByteString)localObject;
  }

  public List<br> getPayloadsList() {
    return this.payloads_;
  }

  /**
   * Returns the same list as getPayloadsList, typed by the interface that br implements.
   */
  public List<? extends fb> getPayloadsOrBuilderList() {
    return this.payloads_;
  }

  public int getPayloadsCount() {
    return this.payloads_.size();
  }

  public br getPayloads(int paramInt) {
    return this.payloads_.get(paramInt);
  }

  public fb getPayloadsOrBuilder(int paramInt) {
    return this.payloads_.get(paramInt);
  }

  public boolean hasTransactionId() {
    return (this.bitField0_ & 0x2) == 2;
  }

  public long getTransactionId() {
    return this.transactionId_;
  }

  public List<bu> getStqSchedulesList() {
    return this.stqSchedules_;
  }

  public List<? extends fe> getStqSchedulesOrBuilderList() {
    return this.stqSchedules_;
  }

  public int getStqSchedulesCount() {
    return this.stqSchedules_.size();
  }

  public bu getStqSchedules(int paramInt) {
    return this.stqSchedules_.get(paramInt);
  }

  public fe getStqSchedulesOrBuilder(int paramInt) {
    return this.stqSchedules_.get(paramInt);
  }

  /**
   * Defaults are empty sql, zero transactionId and shared immutable empty lists; the parse
   * constructor replaces a list only when its elements arrive.
   */
  private void initFields() {
    this.sql_ = "";
    this.payloads_ = Collections.emptyList();
    this.transactionId_ = 0L;
    this.stqSchedules_ = Collections.emptyList();
  }

  /**
   * True when sql is present and every stqSchedules element reports initialized; payloads are not
   * checked. For example, sql set with no schedules caches 1 and returns true.
   */
  public final boolean isInitialized() {
    byte b = this.memoizedIsInitialized;
    if (b == 1)
      return true;
    if (b == 0) {
      return false;
    }
    if (!hasSql()) {
      this.memoizedIsInitialized = 0;
      return false;
    }
    for (int i = 0; i < getStqSchedulesCount(); i++) {
      if (!getStqSchedules(i).isInitialized()) {
        this.memoizedIsInitialized = 0;
        return false;
      }
    }
    this.memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream paramCodedOutputStream)
    throws IOException {
    // Computes and caches sizes first, so each writeMessage call can write its nested length
    // prefix from a cached size.
    getSerializedSize();
    try {
      // Output order is field 1, then each payload, then field 4, then each schedule, then unknown
      // fields, the same order getSerializedSize sums.
      if ((this.bitField0_ & 0x1) == 1)
        paramCodedOutputStream.writeBytes(1, getSqlBytes());
    }
    catch (IOException localIOException4)
    {
      throw toIOException(localIOException4);
    }
    for (int i = 0; ; i++)
      try {
        if (i >= this.payloads_.size())
          break;
        paramCodedOutputStream.writeMessage(3, this.payloads_.get(i));
      }
      catch (IOException localIOException3)
      {
        throw toIOException(localIOException3);
      }
    try {
      if ((this.bitField0_ & 0x2) == 2)
        paramCodedOutputStream.writeInt64(4, this.transactionId_);
    }
    catch (IOException localIOException2)
    {
      throw toIOException(localIOException2);
    }
    for (int i = 0; i < this.stqSchedules_.size(); i++)
      try {
        paramCodedOutputStream.writeMessage(5, this.stqSchedules_.get(i));
      } catch (IOException localIOException1) {
        throw toIOException(localIOException1);
      }
    getUnknownFields().writeTo(paramCodedOutputStream);
  }

  /**
   * Sums tag, length and value bytes for each present field, plus unknown fields. For example, sql
   * "ab" costs 1 tag + 1 length + 2 = 4 bytes and transactionId 5 costs 1 + 1 = 2, giving 6; a
   * negative transactionId takes a 10-byte varint.
   */
  public int getSerializedSize() {
    int i = this.memoizedSerializedSize;
    if (i != -1) {
      return i;
    }
    i = 0;
    if ((this.bitField0_ & 0x1) == 1)
      i += CodedOutputStream.computeBytesSize(1, getSqlBytes());
    for (int j = 0; j < this.payloads_.size(); j++) {
      i += CodedOutputStream.computeMessageSize(3, this.payloads_.get(j));
    }
    if ((this.bitField0_ & 0x2) == 2)
      i += CodedOutputStream.computeInt64Size(4, this.transactionId_);
    for (int j = 0; j < this.stqSchedules_.size(); j++) {
      i += CodedOutputStream.computeMessageSize(5, this.stqSchedules_.get(j));
    }
    i += getUnknownFields().getSerializedSize();
    this.memoizedSerializedSize = i;
    return i;
  }

  protected Object writeReplace() throws ObjectStreamException {
    return super.writeReplace();
  }

  public static bq parseFrom(ByteString paramByteString)
    throws InvalidProtocolBufferException
  {
    return c.parseFrom(paramByteString);
  }

  public static bq parseFrom(ByteString paramByteString, ExtensionRegistryLite paramExtensionRegistryLite)
    throws InvalidProtocolBufferException
  {
    return c.parseFrom(paramByteString, paramExtensionRegistryLite);
  }

  public static bq parseFrom(byte[] paramArrayOfByte)
    throws InvalidProtocolBufferException {
    return c.parseFrom(paramArrayOfByte);
  }

  public static bq parseFrom(byte[] paramArrayOfByte, ExtensionRegistryLite paramExtensionRegistryLite)
    throws InvalidProtocolBufferException {
    return c.parseFrom(paramArrayOfByte, paramExtensionRegistryLite);
  }

  public static bq parseFrom(InputStream paramInputStream)
    throws IOException {
    return c.parseFrom(paramInputStream);
  }

  public static bq parseFrom(InputStream paramInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws IOException {
    return c.parseFrom(paramInputStream, paramExtensionRegistryLite);
  }

  public static bq parseDelimitedFrom(InputStream paramInputStream)
    throws IOException {
    return c.parseDelimitedFrom(paramInputStream);
  }

  public static bq parseDelimitedFrom(InputStream paramInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws IOException {
    return c.parseDelimitedFrom(paramInputStream, paramExtensionRegistryLite);
  }

  public static bq parseFrom(CodedInputStream paramCodedInputStream) throws IOException {
    return c.parseFrom(paramCodedInputStream);
  }

  public static bq parseFrom(CodedInputStream paramCodedInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws IOException {
    return c.parseFrom(paramCodedInputStream, paramExtensionRegistryLite);
  }

  public static c5 newBuilder() {
    return c5._access$29200();
  }

  public c5 newBuilderForType() {
    return newBuilder();
  }

  /**
   * Starts an empty builder and merges every set field of the given message into it.
   */
  public static c5 newBuilder(bq parambq) {
    return newBuilder().mergeFrom(parambq);
  }

  public c5 toBuilder() {
    return newBuilder(this);
  }

  protected c5 newBuilderForType(GeneratedMessage.BuilderParent paramBuilderParent) {
    return new c5(paramBuilderParent, null);
  }

  /**
   * Package-level entry to the private stream constructor; the extra argument only selects the
   * overload and is not read.
   */
  bq(CodedInputStream paramCodedInputStream, ExtensionRegistryLite paramExtensionRegistryLite, ea marker)
    throws InvalidProtocolBufferException {
    this(paramCodedInputStream, paramExtensionRegistryLite);
  }

  static boolean _access$29400() {
    return alwaysUseFieldBuilders;
  }

  /**
   * Package-level entry to the private builder constructor; the marker argument is not read.
   */
  bq(GeneratedMessage.Builder paramBuilder, ea marker) {
    this(paramBuilder);
  }

  // Field accessors used by the builder when assembling a message.
  static Object _access$29602(bq message, Object value) {
    message.sql_ = value;
    return value;
  }

  static List _access$29702(bq message, List value) {
    message.payloads_ = value;
    return value;
  }

  static long _access$29802(bq message, long value) {
    message.transactionId_ = value;
    return value;
  }

  static List _access$29902(bq message, List value) {
    message.stqSchedules_ = value;
    return value;
  }

  /**
   * Replaces all presence bits at once, so the caller must pass the full mask for both sql and
   * transactionId.
   */
  static int _access$30002(bq message, int value) {
    message.bitField0_ = value;
    return value;
  }

  static Object _access$29600(bq message) {
    return message.sql_;
  }

  static List _access$29700(bq message) {
    return message.payloads_;
  }

  static boolean _access$30100() {
    return alwaysUseFieldBuilders;
  }

  static List _access$29900(bq message) {
    return message.stqSchedules_;
  }

  static boolean _access$30200() {
    return alwaysUseFieldBuilders;
  }

  /**
   * Returns its argument unchanged, so each catch in writeTo rethrows the original exception.
   */
  private static IOException toIOException(IOException e) {
    return e;
  }
}
