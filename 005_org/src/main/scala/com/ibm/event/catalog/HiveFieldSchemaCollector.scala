/*
 * Converts Spark StructFields into Hive metastore FieldSchema entries by appending each one to a
 * shared list buffer.
 */
package com.ibm.event.catalog

import scala.collection.mutable.ListBuffer

import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.spark.sql.types.StructField

@SerialVersionUID(0L)
private[catalog] final class HiveFieldSchemaCollector(fieldsRef: ListBuffer[FieldSchema])
    extends (StructField => ListBuffer[FieldSchema])
    with Serializable {

  override def apply(field: StructField) = {
    // no column level comments
    fieldsRef += new FieldSchema(field.name, field.dataType.simpleString, "")
  }
}
