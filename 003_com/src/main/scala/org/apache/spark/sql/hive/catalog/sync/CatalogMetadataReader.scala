package org.apache.spark.sql.hive.catalog.sync

import org.apache.spark.sql.SQLContext

/**
 * Gives the metadata handlers the context whose catalog they list.
 */
private[sync] trait CatalogMetadataReader {
  def sqlContext: SQLContext
}
