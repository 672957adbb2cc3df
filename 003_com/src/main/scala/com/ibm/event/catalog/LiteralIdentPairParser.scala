package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class LiteralIdentPairParser extends (() => Parser[String]) {
  // decodes the literal: each character is XOR-ed with a seed and a key cycling over seven values
  private[this] val keyword = {
    val chars = "".toCharArray
    val seed = 52
    var index = 0
    while (index < chars.length) {
      val key = index % 7 match {
        case 0 => 72
        case 1 => 14
        case 2 => 92
        case 3 => 109
        case 4 => 118
        case 5 => 34
        case _ => 101
      }
      chars(index) = (chars(index) ^ (seed ^ key)).toChar
      index += 1
    }
    new String(chars).intern()
  }
  def apply: Parser[String] = {
    instance.literal({
      keyword
    }) ~> instance.ident
  }
}
