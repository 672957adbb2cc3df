package com.ibm.event.rollup

import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.TimestampType

/**
 * if the field's dataType is TimeStampType, transform it to LongType in its StructField representation
 */
@SerialVersionUID(0L)
private[rollup] class TimestampToLongField(parent: Roller) extends ((StructField) => StructField)
  with Serializable {

  /**
    * turn a timestamp field into a long field, otherwise unchanged
    */
  private def convertTimeField(f: StructField): StructField = f.dataType match {
    case TimestampType => StructField(f.name, LongType, f.nullable)
    case _ => f
  }

  def apply(f: StructField): StructField = convertTimeField(f)
}
