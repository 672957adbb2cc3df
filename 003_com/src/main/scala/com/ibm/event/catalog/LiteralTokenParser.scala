package com.ibm.event.catalog

final class LiteralTokenParser extends (() => DdlParser.Parser[String]) {

  import DdlParser._

  override def apply(): Parser[String] = literal(LiteralTokenParser.literalToken)

}

private object LiteralTokenParser {

  // Encoded token; every char is XOR-masked with the key and a repeating mask
  private final val literalToken = {
    val mask = Array(54, 14, 28, 74, 72, 41, 80)
    val chars = "".toCharArray
    for (i <- chars.indices)
      chars(i) = (chars(i) ^ (2 ^ mask(i % 7))).toChar
    new String(chars).intern()
  }

}
