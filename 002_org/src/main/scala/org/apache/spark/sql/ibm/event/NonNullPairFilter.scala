/*
 * Predicate that keeps a string pair only when the tuple reference itself is not null, so a
 * non-null pair with null elements still passes.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
private[event] final class NonNullPairFilter(schema: SchemaContext)
    extends Function1[Tuple2[String, String], Boolean] with Serializable {
  def isNonNullPair(pair: Tuple2[String, String]): Boolean = pair != null

  def apply(pair: Tuple2[String, String]): Boolean = isNonNullPair(pair)
}
