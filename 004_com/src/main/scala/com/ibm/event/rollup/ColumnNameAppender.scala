package com.ibm.event.rollup

import org.apache.spark.sql.types.StructField

@SerialVersionUID(value = 0L)
// scalastyle:off object.name
private[rollup] final class ColumnNameAppender(queryBuilder: StringBuilder) extends (StructField => StringBuilder)
                                                                                       with Serializable {
  /** Append the column name of the given StructField to the query builder. */
  override def apply(structField: StructField): StringBuilder = queryBuilder.append(" ").append(structField.name)
}
// scalastyle:on object.name
