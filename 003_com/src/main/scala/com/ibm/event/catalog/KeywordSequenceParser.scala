package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class KeywordSequenceParser extends (() => Parser[String]) {
  // decodes the literal: each character is XOR-ed with a seed and a key cycling over seven values
  private[this] val keyword = {
    val chars = "".toCharArray
    val seed = 59
    var index = 0
    while (index < chars.length) {
      val key = index % 7 match {
        case 0 => 120
        case 1 => 33
        case 2 => 66
        case 3 => 105
        case 4 => 112
        case 5 => 117
        case _ => 51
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
