/*
 * Sets one SparkContext local property to the given string for the calling thread. Its key is
 * built once at construction by XORing each char with the seed and a cycling key table.
 */
package org.apache.spark.sql.hive.catalog.sync

/**
 * Sets a Spark local property to the given value.
 */
private[sync] class LocalPropertySetter(holder: HiveSessionHolder) extends (String => Unit) {

  private def applyProperty(s: String): Unit = {
    holder.sqlContext.sparkContext.setLocalProperty(PROPERTY_KEY, s)
  }

  override def apply(s: String): Unit = applyProperty(s)

  private val PROPERTY_KEY = {
    val chars = "".toCharArray
    val seed = 0x70
    val keys = Array(0x54, 0x11, 0x47, 0x59, 0x12, 0x0b, 0x61)
    for (pos <- chars.indices) {
      val key = keys(pos % keys.length)
      chars(pos) = (chars(pos) ^ (seed ^ key)).toChar
    }
    new String(chars).intern()
  }

}
