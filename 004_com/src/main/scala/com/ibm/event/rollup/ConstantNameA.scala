/*
 * Supplies one fixed string through a serializable no-argument function. The companion object
 * builds the string once by unmasking a literal, and apply returns that shared interned value.
 */
package com.ibm.event.rollup

final class ConstantNameA(rollupContext2: RollupContext2)
extends (() => String) with Serializable {

  def apply(): String = ConstantNameA.value
}

private object ConstantNameA {
  // Reverses the XOR mask of the stored literal
  val value: String = {
    val chars = "".toCharArray
    for (i <- chars.indices) {
      val mask = i % 7 match {
        case 0 => 96
        case 1 => 59
        case 2 => 66
        case 3 => 51
        case 4 => 82
        case 5 => 23
        case _ => 37
      }
      // Each character is XORed with 112 combined with a mask that repeats every seven positions,
      // so index 7 reuses the index-0 mask.
      chars(i) = (chars(i) ^ (112 ^ mask)).toChar
    }
    new String(chars).intern
  }
}
