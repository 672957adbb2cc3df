/*
 * Supplies the fixed text that CreateTableWithIndexAssertion puts in its clue when the
 * created-table Option is empty. The text is built once by XORing each character with 50 XOR a
 * value picked by index % 7, then interned.
 */
package com.ibm.event.oltp

final private class MissingTableMessage(outer: CreateTableWithIndexAssertion) extends (() => String) {

  override def apply(): String = MissingTableMessage.message

}

private object MissingTableMessage {
  private val message = {
    val array = "".toCharArray
    var index = 0
    while (index < array.length) {
      array(index) = (array(index).toInt ^ (50 ^ {
        (index % 7: @annotation.switch) match {
          case 0 =>
            39
          case 1 =>
            23
          case 2 =>
            21
          case 3 =>
            104
          case 4 =>
            6
          case 5 =>
            77
          case _ =>
            93
        }
      })).toChar
      index = index + 1
    }
    new String(array).intern()
  }
}
