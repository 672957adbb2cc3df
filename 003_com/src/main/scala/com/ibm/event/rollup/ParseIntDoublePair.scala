/*
 * Parses colon-separated text into an (Int, Double) pair, e.g. "3:0.5" gives (3, 0.5).
 */
package com.ibm.event.rollup

class ParseIntDoublePair extends (String => (Int, Double)) with Serializable {
  override def apply(value: String): (Int, Double) = {
    // Text with no colon leaves parts(1) out of range and throws. Any pieces after a second colon
    // are ignored.
    val parts = value.split(":")
    (parts(0).toInt, parts(1).toDouble)
  }
}
