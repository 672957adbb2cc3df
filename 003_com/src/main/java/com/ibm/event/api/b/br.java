/*
 * Holds one protocol buffer message and converts it to and from the wire format. The message has
 * an optional payloadType read as an enum number (field 1) and optional raw bytes called data
 * (field 2). The stream constructor fills the fields and the presence bits in bitField0_. writeTo
 * then emits only the fields whose bit is set, after getSerializedSize has cached the total.
 * Builder code sets fields through the static _access$ setters, and bq keeps these messages in its
 * payloads list.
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

/**
 * Has no required fields, so isInitialized always ends up returning true.
 */
public final class br extends GeneratedMessage implements fb {
  private static final br defaultInstance;
  private final UnknownFieldSet unknownFields;
  public static Parser<br> c = new ac();
  /**
   * 0x1 is set when payloadType was read with a recognized number or set by a builder, and 0x2
   * when data was.
   */
  private int bitField0_;
  /**
   * e and g equal the field numbers 1 and 2 that writeTo and getSerializedSize pass as literals.
   */
  public static final int e = 1;
  private d2 payloadType_;
  public static final int g = 2;
  private ByteString data_;
  private byte memoizedIsInitialized = -1;
  private int memoizedSerializedSize = -1;
  private static final long serialVersionUID = 0L;

  static {
    // Built through the boolean constructor and then given defaults by initFields.
    defaultInstance = new br(true);
    defaultInstance.initFields();
  }

  private br(GeneratedMessage.Builder<?> paramBuilder) {
    super(paramBuilder);
    this.unknownFields = paramBuilder.getUnknownFields();
  }

  /**
   * The flag is not read; it only selects this constructor for the default instance.
   */
  private br(boolean paramBoolean) {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static br getDefaultInstance() {
    return defaultInstance;
  }

  public br getDefaultInstanceForType() {
    return defaultInstance;
  }

  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  private br(CodedInputStream paramCodedInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws InvalidProtocolBufferException {
    // Defaults are set first, so absent fields read back as NOT_APPLICABLE and ByteString.EMPTY
    // rather than null.
    initFields();
    int i = 0;
    UnknownFieldSet.Builder localBuilder = UnknownFieldSet.newBuilder();
    try {
      boolean bool = false;
      while (!bool) {
        // A tag is the field number shifted left by three, ORed with the wire type; 0 signals the
        // end of input.
        int j = paramCodedInputStream.readTag();
        switch (j) {
        case 0:
          bool = true;
          break;
        default:
          if (!parseUnknownField(paramCodedInputStream, localBuilder, paramExtensionRegistryLite, j))
            bool = true;
          break;
        // Tag 8 is field 1 with wire type 0 (varint).
        case 8:
          int k = paramCodedInputStream.readEnum();
          d2 locald2 = d2.valueOf(k);
          // Unknown enum values are kept as unknown fields.
          if (locald2 == null) {
            // The presence bit stays clear, so hasPayloadType returns false, while writeTo still
            // re-emits the raw number through getUnknownFields.
            localBuilder.mergeVarintField(1, k);
          } else {
            this.bitField0_ |= 1;
            this.payloadType_ = locald2;
          }
          break;
        // Tag 18 is field 2, length-delimited; as the last case it needs no break.
        case 18:
          this.bitField0_ |= 2;
          this.data_ = paramCodedInputStream.readBytes();
        }
      }
    }
    catch (InvalidProtocolBufferException localInvalidProtocolBufferException) {
      // Attaches the partly filled message so callers can see what was read before the error.
      throw localInvalidProtocolBufferException.setUnfinishedMessage(this);
    } catch (IOException localIOException) {
      throw new InvalidProtocolBufferException(localIOException.getMessage()).setUnfinishedMessage(this);
    }
    finally
    {
      // Runs on success and on failure, so a partial message keeps the unknown fields read so far.
      this.unknownFields = localBuilder.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return d_._access$30300();
  }

  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    return d_._access$30400().ensureFieldAccessorsInitialized(br.class, c6.class);
  }

  public Parser<br> getParserForType() {
    return c;
  }

  public boolean hasPayloadType() {
    return (this.bitField0_ & 0x1) == 1;
  }

  /**
   * Returns the initFields default when the field is absent; use hasPayloadType to tell an
   * explicit default apart from absence.
   */
  public d2 getPayloadType() {
    return this.payloadType_;
  }

  public boolean hasData() {
    return (this.bitField0_ & 0x2) == 2;
  }

  /**
   * Returns ByteString.EMPTY from initFields when no data was parsed; use hasData to tell empty
   * data apart from absence.
   */
  public ByteString getData() {
    return this.data_;
  }

  private void initFields() {
    this.payloadType_ = d2.NOT_APPLICABLE;
    this.data_ = ByteString.EMPTY;
  }

  /**
   * Always true, because the only branch that returns false needs a cached 0 and this method never
   * stores one.
   */
  public final boolean isInitialized()
  {
    byte b = this.memoizedIsInitialized;
    if (b == 1)
      return true;
    if (b == 0) {
      return false;
    }
    this.memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream paramCodedOutputStream) throws IOException {
    // Computes and caches the size before writing, as bq.writeTo does.
    getSerializedSize();
    try {
      if ((this.bitField0_ & 0x1) == 1)
        paramCodedOutputStream.writeEnum(1, this.payloadType_.getNumber());
    }
    catch (IOException localIOException2)
    {
      throw toIOException(localIOException2);
    }
    try {
      if ((this.bitField0_ & 0x2) == 2)
        paramCodedOutputStream.writeBytes(2, this.data_);
    }
    catch (IOException localIOException1)
    {
      throw toIOException(localIOException1);
    }
    getUnknownFields().writeTo(paramCodedOutputStream);
  }

  /**
   * Sums tag and value bytes for each present field, plus unknown fields. For example, enum number
   * 1 costs 1 tag + 1 varint = 2 bytes and 3 bytes of data cost 1 + 1 + 3 = 5, giving 7.
   */
  public int getSerializedSize() {
    int i = this.memoizedSerializedSize;
    if (i != -1) {
      return i;
    }
    i = 0;
    if ((this.bitField0_ & 0x1) == 1)
      i += CodedOutputStream.computeEnumSize(1, this.payloadType_.getNumber());
    if ((this.bitField0_ & 0x2) == 2)
      i += CodedOutputStream.computeBytesSize(2, this.data_);
    i += getUnknownFields().getSerializedSize();
    this.memoizedSerializedSize = i;
    return i;
  }

  protected Object writeReplace() throws ObjectStreamException {
    return super.writeReplace();
  }

  public static br parseFrom(ByteString paramByteString)
    throws InvalidProtocolBufferException
  {
    return c.parseFrom(paramByteString);
  }

  public static br parseFrom(ByteString paramByteString, ExtensionRegistryLite paramExtensionRegistryLite)
    throws InvalidProtocolBufferException
  {
    return c.parseFrom(paramByteString, paramExtensionRegistryLite);
  }

  public static br parseFrom(byte[] paramArrayOfByte)
    throws InvalidProtocolBufferException {
    return c.parseFrom(paramArrayOfByte);
  }

  public static br parseFrom(byte[] paramArrayOfByte, ExtensionRegistryLite paramExtensionRegistryLite)
    throws InvalidProtocolBufferException {
    return c.parseFrom(paramArrayOfByte, paramExtensionRegistryLite);
  }

  public static br parseFrom(InputStream paramInputStream)
    throws IOException {
    return c.parseFrom(paramInputStream);
  }

  public static br parseFrom(InputStream paramInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws IOException {
    return c.parseFrom(paramInputStream, paramExtensionRegistryLite);
  }

  public static br parseDelimitedFrom(InputStream paramInputStream)
    throws IOException {
    return c.parseDelimitedFrom(paramInputStream);
  }

  public static br parseDelimitedFrom(InputStream paramInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws IOException {
    return c.parseDelimitedFrom(paramInputStream, paramExtensionRegistryLite);
  }

  public static br parseFrom(CodedInputStream paramCodedInputStream) throws IOException {
    return c.parseFrom(paramCodedInputStream);
  }

  public static br parseFrom(CodedInputStream paramCodedInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws IOException {
    return c.parseFrom(paramCodedInputStream, paramExtensionRegistryLite);
  }

  public static c6 newBuilder() {
    return c6._access$30600();
  }

  public c6 newBuilderForType() {
    return newBuilder();
  }

  /**
   * Starts an empty builder and merges every set field of the given message into it.
   */
  public static c6 newBuilder(br parambr) {
    return newBuilder().mergeFrom(parambr);
  }

  public c6 toBuilder() {
    return newBuilder(this);
  }

  protected c6 newBuilderForType(GeneratedMessage.BuilderParent paramBuilderParent) {
    return new c6(paramBuilderParent, null);
  }

  /**
   * Package-level entry to the private stream constructor; the marker argument only selects the
   * overload.
   */
  br(CodedInputStream paramCodedInputStream, ExtensionRegistryLite paramExtensionRegistryLite, ea marker)
    throws InvalidProtocolBufferException {
    this(paramCodedInputStream, paramExtensionRegistryLite);
  }

  static boolean _access$30800() {
    return alwaysUseFieldBuilders;
  }

  /**
   * Package-level entry to the private builder constructor; the marker argument is not read.
   */
  br(GeneratedMessage.Builder paramBuilder, ea marker) {
    this(paramBuilder);
  }

  // Field accessors used by the builder when assembling a message.
  static d2 _access$31002(br message, d2 value) {
    message.payloadType_ = value;
    return value;
  }

  static ByteString _access$31102(br message, ByteString value) {
    message.data_ = value;
    return value;
  }

  /**
   * Replaces both presence bits at once, so the caller must pass the full mask.
   */
  static int _access$31202(br message, int value) {
    message.bitField0_ = value;
    return value;
  }

  /**
   * Returns its argument unchanged, so the catches in writeTo rethrow the original exception.
   */
  private static IOException toIOException(IOException e) {
    return e;
  }
}
