package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class LiteralNumberParser extends (() => Parser[String]) {
  // decodes the literal: each character is XOR-ed with a seed and a key cycling over seven values
  private[this] val keyword = {
    val chars = "".toCharArray
    val seed = 104
    var index = 0
    while (index < chars.length) {
      val key = index % 7 match {
        case 0 => 103
        case 1 => 103
        case 2 => 116
        case 3 => 25
        case 4 => 90
        case 5 => 120
        case _ => 15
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
