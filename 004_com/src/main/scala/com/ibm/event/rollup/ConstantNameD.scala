/*
 * Supplies one fixed string through a serializable no-argument function. The companion object
 * builds the string once by unmasking a literal, and apply returns that shared interned value.
 */
package com.ibm.event.rollup

final class ConstantNameD(rollupContext2: RollupContext2)
extends (() => String) with Serializable {

  def apply(): String = ConstantNameD.value
}

private object ConstantNameD {
  // Reverses the XOR mask of the stored literal
  val value: String = {
    val chars = "".toCharArray
    for (i <- chars.indices) {
      val mask = i % 7 match {
        case 0 => 121
        case 1 => 43
        case 2 => 120
        case 3 => 62
        case 4 => 100
        case 5 => 119
        case _ => 2
      }
      // Each character is XORed with 71 combined with a mask that repeats every seven positions,
      // so index 7 reuses the index-0 mask.
      chars(i) = (chars(i) ^ (71 ^ mask)).toChar
    }
    new String(chars).intern
  }
}
