/*
 * Zero-argument function returning the shared instance's compositeTypeParser, which yields a data
 * type paired with a Boolean.
 */
package com.ibm.event.catalog

import com.ibm.event.catalog.DdlParser._
import org.apache.spark.sql.types.DataType

private final class DataTypeParser extends (() => Parser[(DataType, Boolean)]) {
  def apply: Parser[(DataType, Boolean)] = {
    instance.compositeTypeParser
  }
}
