/*
 * Serializable function that appends a column name and its value, each followed by one space, to
 * two separate builders; for example ("a", "1") adds "a " and "1 ".
 */
package org.apache.spark.sql.ibm.event

import scala.collection.mutable.StringBuilder

@SerialVersionUID(0L)
final class NameValueAppender(nameBuilder: StringBuilder, valueBuilder: StringBuilder)
  extends scala.Serializable with scala.Function1[(String, String), StringBuilder] {
  final override def apply(tuple: (String, String)) =
    tuple match {case (column, value) =>
      nameBuilder.append(s"$column ")
      // This last append is the result, so apply returns the value builder.
      valueBuilder.append(s"$value ")
  }
}
