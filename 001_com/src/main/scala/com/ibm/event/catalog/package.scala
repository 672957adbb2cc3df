package com.ibm.event

package object catalog {

  /** The schema-text parser under the name the parser pieces use. */
  val CatalogParsers: EventCatalog.SchemaFileParser.type = EventCatalog.SchemaFileParser
  val ParserCombinators: EventCatalog.SchemaFileParser.type = EventCatalog.SchemaFileParser

  /** EventCatalog.getSchema under the name the 002 Spark code uses. */
  object SchemaResolver {
    def resolveSchema(dbName: String, table: String): ResolvedTableSchema = EventCatalog.getSchema(dbName, table)
  }

  /** EventCatalog.getSchema under the name the 004 Spark code uses. */
  object CatalogService {
    val instance: CatalogService.type = this
    def getResolvedTableSchema(dbName: String, table: String): ResolvedTableSchema =
      EventCatalog.getSchema(dbName, table)
  }
}
