/*
 * Resolves the relation's table schema through the resolver, stores it in the context's cache and
 * returns it. Each call resolves again, whatever the cache holds.
 */
package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.catalog.SchemaResolver
import com.ibm.event.datasource.EventRelation

import scala.runtime.AbstractFunction0

/** Loads the table schema and caches it in the context's map
  */
private[event] final class SchemaLoader(context: SchemaContext, relation: EventRelation)
    extends AbstractFunction0[ResolvedTableSchema] {
  override def apply(): ResolvedTableSchema = {
    val schema = SchemaResolver.resolveSchema(relation.database, relation.table)
    // The key is the table name alone, so a same-named table from another database replaces the
    // entry.
    context.schemaCache.put(relation.table, schema)
    schema
  }
}
