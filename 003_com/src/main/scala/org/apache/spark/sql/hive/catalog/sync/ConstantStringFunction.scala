/*
 * Supplies one fixed string, built once at construction by XORing each char with the seed and a
 * cycling seven-entry key table.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Returns a constant string.
 */
private[sync] class ConstantStringFunction(holder: HiveSessionHolder) extends (() => String) {

  private val CONSTANT_TEXT = {
    val chars = "".toCharArray
    val seed = 0x35
    val keys = Array(0x3c, 0x3d, 0x20, 0x06, 0x7d, 0x5c, 0x51)
    for (pos <- chars.indices) {
      val key = keys(pos % keys.length)
      chars(pos) = (chars(pos) ^ (seed ^ key)).toChar
    }
    new String(chars).intern()
  }

  override def apply(): String = {
    // StringContext with a single part and no arguments returns that part unchanged.
    StringContext(CONSTANT_TEXT).s()
  }

}
