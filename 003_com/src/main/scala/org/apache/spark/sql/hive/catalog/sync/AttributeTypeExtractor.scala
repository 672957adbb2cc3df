/*
 * Maps a catalyst Attribute to its data type as a plain function value, so it can be passed
 * wherever an Attribute => DataType is expected.
 */
package org.apache.spark.sql.hive.catalog.sync

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.types.DataType

/**
 * Extracts type information from attributes.
 */
private[sync] class AttributeTypeExtractor(holder: HiveSessionHolder) extends (Attribute => DataType) {

  override def apply(attribute: Attribute): DataType = attribute.dataType

}
