package com.ibm.event.catalog

final class LiteralWholeNumberParser extends (() => DdlParser.Parser[String]) {

  import DdlParser._

  override def apply(): Parser[String] = literal(LiteralWholeNumberParser.literalToken) ~> new WholeNumberAfterLiteralParser().apply()

}

private object LiteralWholeNumberParser {

  // Encoded token; every char is XOR-masked with the key and a repeating mask
  private final val literalToken = {
    val mask = Array(65, 35, 119, 104, 95, 3, 81)
    val chars = "".toCharArray
    for (i <- chars.indices)
      chars(i) = (chars(i) ^ (12 ^ mask(i % 7))).toChar
    new String(chars).intern()
  }

}
