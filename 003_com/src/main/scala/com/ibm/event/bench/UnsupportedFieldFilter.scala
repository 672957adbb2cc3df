/*
 * A predicate that is true for a Spark struct field whose data type is not contained in the
 * owner's supportedTypes collection, so applying it selects the unsupported fields.
 */
package com.ibm.event.bench

import org.apache.spark.sql.types.StructField

final class UnsupportedFieldFilter(owner: IngestState) extends (StructField => Boolean) with Serializable
{
  def isUnsupportedType(field: StructField): Boolean =
    !owner.supportedTypes.contains(field.dataType)
  def apply(field: StructField): Boolean = isUnsupportedType(field)
}
