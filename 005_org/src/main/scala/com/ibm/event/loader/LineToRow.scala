/*
 * Turns a delimited line into a Row by splitting on the literal delimiter and parsing each piece
 * against the owner schema's field at the same position.
 */
package com.ibm.event.loader

import org.apache.spark.sql.Row

class LineToRow(schema: ReaderState, delimiter: Char) extends (String => Row) with Serializable {
  def apply(line: String): Row = Row.fromSeq(
    schema.owner.schema.fields.zip(line.split(java.util.regex.Pattern.quote(delimiter.toString), -1))
      .map(new FieldValueParser)
  )
}
