/*
 * Parses decimal text with Long.parseLong, which throws NumberFormatException on bad or
 * out-of-range text.
 */
package com.ibm.event.rollup.pipeline

private[pipeline] final class LongParser extends (String => Long) with Serializable {
  def parseLong(longString: String) = java.lang.Long.parseLong(longString)
  override def apply(longString: String) = parseLong(longString)
}
