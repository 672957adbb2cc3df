/*
 * Turns a Spark StructField into a Hive metastore FieldSchema carrying the field's name, a type
 * name and an empty comment.
 */
package org.apache.spark.sql.hive.catalog.sync

import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.spark.sql.types.{NullType, StructField}

/**
 * Converts Spark schema types to Hive schema types.
 */
private[sync] class FieldSchemaConverter extends (StructField => FieldSchema) {

  private val NULL_TYPE_NAME = {
    val chars = "".toCharArray
    val seed = 0x2b
    val keys = Array(0x4b, 0x66, 0x59, 0x03, 0x6a, 0x62, 0x2c)
    for (pos <- chars.indices) {
      val key = keys(pos % keys.length)
      chars(pos) = (chars(pos) ^ (seed ^ key)).toChar
    }
    new String(chars).intern()
  }

  override def apply(field: StructField): FieldSchema = {
    val name = field.name
    val typeName = field.dataType match {
      // NullType gets a fixed name built at construction instead of its catalogString; every other
      // type uses catalogString, so an IntegerType field gives int.
      case NullType => NULL_TYPE_NAME
      case dataType => field.dataType.catalogString
    }
    new FieldSchema(name, typeName, "")
  }

}
