/*
 * Turns a Spark StructField into a Hive FieldSchema, using the type's simple string and an empty
 * comment, appends it to the buffer given at construction, and returns that same buffer.
 */
package com.ibm.event.catalog

import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.spark.sql.types._

import scala.collection.mutable.ListBuffer

@SerialVersionUID(0L)
private final class FieldSchemaConverter(output: ListBuffer[FieldSchema])
    extends (StructField => ListBuffer[FieldSchema]) with Serializable {
  override def apply(field: StructField): ListBuffer[FieldSchema] =
    output += new FieldSchema(field.name, field.dataType.simpleString, "")
}
