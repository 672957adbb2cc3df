package org.apache.spark.sql.ibm.event

import scala.collection.mutable
import scala.runtime.AbstractFunction1

/**
  * Appends '=' to the filter text and a column definition for the comparison
  *
  * @param context  Context object
  * @param filters  Filter text being built
  * @param finals   Column definitions collected so far
  */
private[event] final class ColumnDefFormatter(private[this] val context: SchemaContext,
                                              filters: StringBuilder,
                                              finals: mutable.ArrayBuffer[String])
    extends AbstractFunction1[AttributeComparison, mutable.ArrayBuffer[String]] {

  override def apply(filter: AttributeComparison): mutable.ArrayBuffer[String] = {
    filters += '='
    finals += {
      val prefixes = ColumnDefFormatter.prefixes
      s"${ prefixes(0) }${ context.nextParameterIndex }${ context.sqlTypeName(filter.getReference().dataType, filter.getReference().nullable) }${ prefixes(1) }${ context
        .sqlLiteral(filter.getLiteral()) }"
    }
  }
}

// Companion object of ColumnDefFormatter
object ColumnDefFormatter {
  private final val prefixes = Array("", "")
}
