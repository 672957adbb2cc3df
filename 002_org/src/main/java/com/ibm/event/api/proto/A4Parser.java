/*
 * Protobuf parser for A4Message; AbstractParser's parseFrom methods call parsePartialFrom and then
 * check the result is initialized.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class A4Parser extends AbstractParser<A4Message> {

  @Override
  public A4Message parsePartialFrom(CodedInputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
    // All field decoding happens in the stream constructor.
    return new A4Message(stream, registry, null);
  }
}
