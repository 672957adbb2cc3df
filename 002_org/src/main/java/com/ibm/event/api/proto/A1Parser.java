/*
 * Protobuf parser for A1Message; AbstractParser's parseFrom methods call parsePartialFrom and then
 * check the result is initialized.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class A1Parser extends AbstractParser<A1Message> {

  @Override
  public A1Message parsePartialFrom(CodedInputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
    // All field decoding happens in the stream constructor.
    return new A1Message(stream, registry, null);
  }
}
