/*
 * Splits a string pair across two caller-owned builders, appending the key plus a space to one and
 * the value plus a space to the other. It returns the value builder.
 */
package org.apache.spark.sql.ibm.event

import scala.collection.mutable

@SerialVersionUID(0L)
private[event] final class PairSplitter(schema: SchemaContext, keyBuilder: mutable.StringBuilder,
    valueBuilder: mutable.StringBuilder)
    extends Function1[Tuple2[String, String], mutable.StringBuilder] with Serializable {
  def apply(tuple: Tuple2[String, String]): mutable.StringBuilder = tuple match {
    case Tuple2(key, value) =>
      keyBuilder.append(s"$key ")
      valueBuilder.append(s"$value ")
  }
}
