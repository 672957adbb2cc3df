/*
 * Supplies one fixed string through a serializable no-argument function. The companion object
 * builds the string once by unmasking a literal, and apply returns that shared interned value.
 */
package com.ibm.event.rollup

final class ConstantNameB(rollupContext2: RollupContext2)
extends (() => String) with Serializable {

  def apply(): String = ConstantNameB.value
}

private object ConstantNameB {
  // Reverses the XOR mask of the stored literal
  val value: String = {
    val chars = "".toCharArray
    for (i <- chars.indices) {
      val mask = i % 7 match {
        case 0 => 23
        case 1 => 21
        case 2 => 48
        case 3 => 44
        case 4 => 17
        case 5 => 14
        case _ => 119
      }
      // Each character is XORed with 66 combined with a mask that repeats every seven positions,
      // so index 7 reuses the index-0 mask.
      chars(i) = (chars(i) ^ (66 ^ mask)).toChar
    }
    new String(chars).intern
  }
}
