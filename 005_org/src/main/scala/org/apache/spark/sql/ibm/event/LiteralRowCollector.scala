/*
 * Serializable callback that fills one slot of a row being built and then hands control back to
 * EventOwner.collectRows for the next position. The constructor captures everything collectRows
 * needs, so each literal writes values(index) and continues at index + 1; for index 2 it sets
 * values(2) and resumes at 3.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal
import com.ibm.event.catalog.{ResolvedTableSchema, TableSchema}

import scala.collection.Seq
import scala.collection.mutable.ArrayBuffer

@SerialVersionUID(0L)
final class LiteralRowCollector(owner: EventOwner,
                                resolvedSchema: ResolvedTableSchema,
                                columns: Seq[Int],
                                buffer: ArrayBuffer[Seq[Any]],
                                tableSchema: TableSchema,
                                ref: Any,
                                values: Array[Any],
                                index: Int) extends scala.Serializable with scala.Function1[Literal, Unit] {
  final def collectLiteral(literal: Literal): Unit = {
    // The array is written in place rather than copied, so the owner sees this value when it
    // carries on.
    values(index) = literal.value
    owner.collectRows(
      index = index + 1,
      resolvedSchema = resolvedSchema,
      columns = columns,
      buffer = buffer,
      tableSchema = tableSchema,
      ref = ref,
      values = values)
  }

  final override def apply(literal: Literal): Unit =
    collectLiteral(literal)
}
