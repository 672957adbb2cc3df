/*
 * Supplies a fixed message, built once from XOR-ed characters, that CreateTableWithIndexTest2 uses
 * as the fallback clue when createTableWithIndex returns None.
 */
package com.ibm.event.oltp

private final class MissingIndexMessage(test: CreateTableWithIndexTest2)
    extends (() => String) with Serializable {
  override def apply: String = MissingIndexMessage.message
}

private object MissingIndexMessage {

  // Each character is XOR-ed with the key and a position-dependent mask.
  private final val message: String = {
    val chars = "".toCharArray
    for (i <- chars.indices)
      // The key for each character is 103 XOR keyMask(i % 7), so the same mask repeats every seven
      // characters.
      chars(i) = (chars(i) ^ (103 ^ keyMask(i % 7))).toChar
    new String(chars).intern()
  }

  private[this] def keyMask(k: Int) = k match {
    case 0 => 60
    case 1 => 65
    case 2 => 121
    case 3 => 81
    case 4 => 85
    case 5 => 2
    case 6 => 84
  }
}
