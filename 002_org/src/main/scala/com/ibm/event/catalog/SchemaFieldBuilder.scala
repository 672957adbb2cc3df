/*
 * Turns each field entry of a parsed JSON schema into a non-nullable StructField appended to the
 * supplied buffer. When the indexed or sorted count map gives a field a value above zero, its name
 * and zero-based position are also recorded in CatalogCache. The position counter lives in the
 * instance, so each schema needs a fresh builder.
 */
package com.ibm.event.catalog

import scala.collection.mutable

import org.apache.spark.sql.types.StructField

final class SchemaFieldBuilder(indexedColumns: mutable.ListBuffer[StructField],
                               indexedColumns2: Map[String, Int],
                               sortedColumns: Map[String, Int]) extends (
  (Map[String, String]) => Unit) {

  /**
   * Counts every field, flagged or not, so positions match indexes in the resulting StructType.
   * For fields x, y and z with only y indexed, position 1 is recorded.
   */
  private var position = 0

  override def apply(map: Map[String, String]): Unit = addField(map)

  def addField(map: Map[String, String]): Unit = {
    val fieldKeys = SchemaFieldBuilder.fieldKeys
    // get throws if the entry lacks either key.
    val field = new StructField(map.get(fieldKeys(0)).get,
      TypeMapping.getSparkTypeForScala(map.get(fieldKeys(1)).get), false)

    indexedColumns += field

    if (indexedColumns2.getOrElse(field.name, 0) > 0) {
      CatalogCache.getIndexedNames += field.name
      CatalogCache.getIndexedPositions += position
    }
    if (sortedColumns.getOrElse(field.name, 0) > 0) {
      CatalogCache.getSortedNames += field.name
      CatalogCache.getSortedPositions += position
    }
    position += 1
  }
}

object SchemaFieldBuilder {
  // scalastyle:off
  private val fieldKeys: Array[String] = {
    val ss = new Array[String](2)
    val s = ""
    var i = 0
    // The first chunk holds 4 characters. The rest follow the same length-prefixed, seven-key
    // masking scheme.
    var c: Int = 4
    var pos = -1
    var done = false
    // each chunk is prefixed by its length and XOR-decoded
    while (!done) {
      pos += 1
      val cs = s.substring(pos, pos + c).toCharArray
      for (j <- cs.indices) {
        val key = (j % 7) match {
          case 0 => 21
          case 1 => 112
          case 2 => 15
          case 3 => 120
          case 4 => 86
          case 5 => 64
          case _ => 82
        }
        cs(j) = (cs(j) ^ (20 ^ key)).toChar
      }
      ss(i) = new String(cs).intern()
      i += 1
      pos += c
      if (pos < s.length) c = s.charAt(pos) else done = true
    }
    ss
  }
  // scalastyle:on
}
