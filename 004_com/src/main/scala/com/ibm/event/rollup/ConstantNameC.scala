/*
 * Supplies one fixed string through a serializable no-argument function. The companion object
 * builds the string once by unmasking a literal, and apply returns that shared interned value.
 */
package com.ibm.event.rollup

final class ConstantNameC(rollupContext2: RollupContext2)
extends (() => String) with Serializable {

  def apply(): String = ConstantNameC.value
}

private object ConstantNameC {
  // Reverses the XOR mask of the stored literal
  val value: String = {
    val chars = "".toCharArray
    for (i <- chars.indices) {
      val mask = i % 7 match {
        case 0 => 17
        case 1 => 7
        case 2 => 38
        case 3 => 25
        case 4 => 45
        case 5 => 12
        case _ => 88
      }
      // Each character is XORed with 68 combined with a mask that repeats every seven positions,
      // so index 7 reuses the index-0 mask.
      chars(i) = (chars(i) ^ (68 ^ mask)).toChar
    }
    new String(chars).intern
  }
}
