package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._

private final class OptionalStringParser extends (() => Parser[Option[String]]) {
  // decodes the literal: each character is XOR-ed with a seed and a key cycling over seven values
  private[this] val keyword = {
    val chars = "".toCharArray
    val seed = 79
    var index = 0
    while (index < chars.length) {
      val key = index % 7 match {
        case 0 => 64
        case 1 => 58
        case 2 => 114
        case 3 => 22
        case 4 => 89
        case 5 => 6
        case _ => 64
      }
      chars(index) = (chars(index) ^ (seed ^ key)).toChar
      index += 1
    }
    new String(chars).intern()
  }
  def apply: Parser[Option[String]] = {
    instance.opt(instance.literal({
      keyword
    }))
  }
}
