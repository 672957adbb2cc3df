/*
 * Called once per field entry of the parsed schema, it builds a non-nullable StructField from the
 * entry's type and name labels, appends it to the buffer, and records flagged fields in
 * SchemaCache's key lists.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types._

import scala.collection.mutable.ListBuffer

@SerialVersionUID(0L)
private final class StructFieldCollector(fields: ListBuffer[StructField],
                                         primaryFlags: Map[String, Int],
                                         secondaryFlags: Map[String, Int])
    extends (Map[String, String] => Unit) with Serializable {

  /**
   * Zero-based index of the next field; the third entry gets position 2.
   */
  private var position = 0

  override def apply(map: Map[String, String]): Unit = addField(map)

  private def addField(map: Map[String, String]): Unit = {
    val field = StructField(map.get(StructFieldCollector.labels(1)).get,
      DataTypeConverter.parseShortType(map.get(StructFieldCollector.labels(0)).get), nullable = false)
    fields += field
    // A field counts as a key only when its name maps above zero; absent names default to 0.
    if (primaryFlags.getOrElse(field.name, 0) > 0) {
      SchemaCache.primaryNames += field.name
      SchemaCache.primaryPositions += position
    }
    if (secondaryFlags.getOrElse(field.name, 0) > 0) {
      SchemaCache.secondaryNames += field.name
      SchemaCache.secondaryPositions += position
    }
    position += 1
  }
}

private object StructFieldCollector {
  @transient private val labels = Array("".intern(), "".intern())
}
