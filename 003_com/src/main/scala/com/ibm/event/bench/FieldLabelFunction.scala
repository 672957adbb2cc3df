/*
 * Supplies Spark field labels by passing each StructField to the job configuration's fieldLabel.
 */
package com.ibm.event.bench

import org.apache.spark.sql.types._

final class FieldLabelFunction(context: SchemaContext) extends (StructField => String) with
  Serializable {

  def apply(field: StructField): String = {
    context.job.config.fieldLabel(field)
  }
}
