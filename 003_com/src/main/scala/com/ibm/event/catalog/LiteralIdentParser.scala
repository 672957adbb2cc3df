package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class LiteralIdentParser extends (() => Parser[String]) {
  // decodes the literal: each character is XOR-ed with a seed and a key cycling over seven values
  private[this] val keyword = {
    val chars = "".toCharArray
    val seed = 14
    var index = 0
    while (index < chars.length) {
      val key = index % 7 match {
        case 0 => 114
        case 1 => 52
        case 2 => 71
        case 3 => 81
        case 4 => 55
        case 5 => 115
        case _ => 64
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
