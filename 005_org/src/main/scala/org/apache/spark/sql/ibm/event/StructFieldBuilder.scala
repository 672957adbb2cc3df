/*
 * For each entry, appends an equals sign to the SQL builder, records a name and a schema string,
 * and adds a StructField copying the entry field's name, type and nullability. All three buffers
 * belong to the caller and grow in step, one element each per call.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.types.StructField

/** Build Event schema types corresponding to the given Spark schema. */
final class StructFieldBuilder(owner_eventFilters: EventOwner,
                               sqlBuilder: scala.collection.mutable.StringBuilder,
                               schemas: scala.collection.mutable.ArrayBuffer[String],
                               uniqueNames: scala.collection.mutable.ArrayBuffer[String],
                               structFields: scala.collection.mutable.ArrayBuffer[StructField])
    extends Function1[AttrLiterals, scala.collection.mutable.ArrayBuffer[StructField]] with Serializable {

  private val temp_Tag = ""

  def createStructField(entry: AttrLiterals):
  scala.collection.mutable.ArrayBuffer[StructField] = {
    sqlBuilder += '='
    val uniqueName = temp_Tag + owner_eventFilters.aliasCounter
    val eventType = owner_eventFilters.sqlTypeName(entry.field.dataType, entry.field.nullable)
    // The name and the type text are joined with no separator.
    schemas += uniqueName + eventType
    uniqueNames += uniqueName
    // The new StructField gets default metadata.
    structFields += StructField(entry.field.name, entry.field.dataType, entry.field.nullable)
  }

  override def apply(entry: AttrLiterals):
  scala.collection.mutable.ArrayBuffer[StructField] = {
    createStructField(entry)
  }
}
