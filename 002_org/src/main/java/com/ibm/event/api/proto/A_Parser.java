/*
 * Protobuf parser for A_Message; AbstractParser's parseFrom methods call parsePartialFrom and then
 * check the result is initialized.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class A_Parser extends AbstractParser<A_Message> {

  @Override
  public A_Message parsePartialFrom(CodedInputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
    // All field decoding happens in the stream constructor.
    return new A_Message(stream, registry, null);
  }
}
