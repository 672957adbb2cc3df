/*
 * Serializable supplier whose apply returns a string computed once in the companion object and
 * shared across instances.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
final class TitleSupplier extends scala.Serializable with scala.Function0[String] {
  final override def apply(): String =
    TitleSupplier.title
}

object TitleSupplier {

  /**
    * Decoded from the XOR-obfuscated literal on initialization.
    */
  private val title = {
    val cs = "".toCharArray; val keys = Array(108,41,22,93,37,110,59)
    var i = 0
    // Position i uses keys(i % 7), so the seven keys repeat along the string.
    while (i < cs.length) {cs(i) = (cs(i) ^ (86 ^ keys(i % keys.length))).toChar; i += 1 }
    new String(cs).intern
  }
}
