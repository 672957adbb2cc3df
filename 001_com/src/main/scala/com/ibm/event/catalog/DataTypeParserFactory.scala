package com.ibm.event.catalog

import org.apache.spark.sql.types.DataType
import com.ibm.event.catalog.CatalogParsers.Parser
import com.ibm.event.catalog.CatalogParsers.dataTypeWithFlag

import scala.runtime.AbstractFunction0

/*
 * Function producing the parser of a data type with its flag.
 */
final class DataTypeParserFactory
    extends AbstractFunction0[Parser[(DataType, Boolean)]] with Serializable {

  override def apply(): Parser[(DataType, Boolean)] = {
    dataTypeWithFlag
  }
}
