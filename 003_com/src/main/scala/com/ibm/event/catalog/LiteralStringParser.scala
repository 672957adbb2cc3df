package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class LiteralStringParser extends (() => Parser[String]) {
  // decodes the literal: each character is XOR-ed with a seed and a key cycling over seven values
  private[this] val keyword = {
    val chars = "".toCharArray
    val seed = 120
    var index = 0
    while (index < chars.length) {
      val key = index % 7 match {
        case 0 => 121
        case 1 => 18
        case 2 => 112
        case 3 => 6
        case 4 => 84
        case 5 => 121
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
    }) ~> instance.wholeNumber
  }
}
