/*
 * Turns the middle (DataType, Boolean) pair of a parsed sequence into a string by interpolating it
 * between the companion's two string parts.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.CatalogParsers.~
import org.apache.spark.sql.types.DataType

import scala.runtime.AbstractFunction1

object TupleStringFormatter {
  private val parts = Array[String]("", "")
}

/*
 * Formats the parsed type when its flag is set.
 */
final class TupleStringFormatter
    extends AbstractFunction1[~[~[Option[Boolean], (DataType, Boolean)], (DataType, Boolean)], String]
    with Serializable {

  import TupleStringFormatter._

  override def apply(parsed: ~[~[Option[Boolean], (DataType, Boolean)], (DataType, Boolean)]): String = parsed match {
    // When the pair's flag is false no case applies, so apply throws a MatchError; the leading
    // option and the trailing pair are ignored.
    case ((_ ~ parsedType) ~ _) if parsedType._2 => StringContext(parts(0), parts(1)).s(parsedType)
  }
}
