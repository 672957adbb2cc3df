package com.ibm.event.batch

import org.apache.spark.sql.types.StructType

import com.ibm.event.catalog.SortSpecification

/**
 * A factory for QueryRequests
 */
object QueryRequestFactory
  extends ((String, StructType, Array[String],
    Array[String], Array[String],
    Seq[SortSpecification], Array[String]) => QueryRequest) {

  override final val toString = ""

  /**
   * Creates a QueryRequest.
   *
   * @param tableName is name of the event table
   *
   * @param schema is the schema of the event table
   *
   * @param colName is an array of column names to be
   *                selected
   *
   * @param sortBy is a specification for the sorting order
   */
  def apply(tableName: String,
    schema: StructType,
    colName: Array[String],
    pDataValues: Array[String],
    pQueryValues: Array[String],
    sortBy: Seq[SortSpecification],
    cColValues: Array[String]) = {
    new QueryRequest(tableName, schema, colName, pDataValues, pQueryValues,
      sortBy, cColValues)
  }

  def unapply(
    request: QueryRequest): Option[(String, StructType, Array[String],
    Array[String], Array[String],
    Seq[SortSpecification], Array[String])] = {
    if (request eq null) None
    else Some((request.tableName, request.schema, request.colName, request.pDataValues,
      request.pQueryValues, request.sortBy, request.cColValues))
  }
}
