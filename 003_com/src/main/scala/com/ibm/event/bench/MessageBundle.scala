package com.ibm.event.bench

/**
 * The message texts of a class of the benchmark, by index. The texts are not in the repository
 * (the other versions of these classes keep them as hidden strings), so every text is empty.
 */
case class MessageBundle[T]() {
  def apply(index: Int): String = ""
}
