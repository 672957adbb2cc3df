/*
 * A serializable function that maps a Spark struct field to a name by delegating to the owner's
 * mapName.
 */
package com.ibm.event.bench

import org.apache.spark.sql.types.StructField

final class FieldNameMapper(owner: IngestState) extends (StructField => String) with Serializable
{
  def apply(field: StructField): String = owner.mapName(field)
}
