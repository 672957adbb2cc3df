/*
 * Serves as TableSpec's companion: apply passes each of its seven arguments by name to the
 * TableSpec constructor, and unapply returns the same seven fields as a tuple. Extending
 * AbstractFunction7 lets the object itself be passed around as a function that builds TableSpec
 * values.
 */
package com.ibm.event.companions

import org.apache.spark.sql.types.StructType

import com.ibm.event.catalog.SortSpecification

import scala.runtime.AbstractFunction7

/**
 * Companion object of TableSpec
 */
object TableSpecCompanion
    extends AbstractFunction7[String, StructType, Array[String], Array[String], Array[String], Seq[SortSpecification], Array[String], TableSpec]
    with Serializable {
  private val label = ""

  final override def toString: String = label

  def apply(
      name: String,
      schema: StructType,
      keys: Array[String],
      indexKeys: Array[String],
      shardKeys: Array[String],
      sortSpecs: Seq[SortSpecification],
      rowKeys : Array[String]
  ): TableSpec = {
    new TableSpec(
      name = name,
      schema = schema,
      keys = keys,
      indexKeys = indexKeys,
      shardKeys = shardKeys,
      sortSpecs = sortSpecs,
      rowKeys = rowKeys
    )
  }

  /**
   * A null spec yields None, so a pattern match against it fails instead of throwing. Otherwise
   * the fields come back in the same order that apply takes them.
   */
  def unapply(spec: TableSpec): 
  Option[(String, StructType, Array[String], Array[String], Array[String], Seq[SortSpecification], Array[String])] = {
    if (spec == null) {
      None
    } else {
      Some(
        (
          spec.name,
          spec.schema,
          spec.keys,
          spec.indexKeys,
          spec.shardKeys,
          spec.sortSpecs,
          spec.rowKeys
        ))
    }
  }
}
