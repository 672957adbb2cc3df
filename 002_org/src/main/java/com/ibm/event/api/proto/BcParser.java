/*
 * Protobuf parser for BcMessage; AbstractParser's parseFrom methods call parsePartialFrom and then
 * check the result is initialized.
 */
package com.ibm.event.api.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class BcParser extends AbstractParser<BcMessage> {

  @Override
  public BcMessage parsePartialFrom(CodedInputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
    // All field decoding happens in the stream constructor.
    return new BcMessage(stream, registry, null);
  }
}
