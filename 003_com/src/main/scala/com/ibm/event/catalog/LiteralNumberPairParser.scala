package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class LiteralNumberPairParser extends (() => Parser[String]) {
  // decodes the literal: each character is XOR-ed with a seed and a key cycling over seven values
  private[this] val keyword = {
    val chars = "".toCharArray
    val seed = 27
    var index = 0
    while (index < chars.length) {
      val key = index % 7 match {
        case 0 => 44
        case 1 => 103
        case 2 => 77
        case 3 => 80
        case 4 => 5
        case 5 => 51
        case _ => 70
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
