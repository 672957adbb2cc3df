package com.ibm.event.catalog

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.Table
import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.spark.sql.types._

class HiveCatalogClient(private val conf: HiveConf) {
  private val client = new HiveMetaStoreClient(conf)

  /**
   * Creates a new, configured [[HiveCatalogClient]] from an existing client.
   */
  def this(other: HiveCatalogClient) = this(other.getConf)

  /**
   * Returns the configuration of the underlying catalog client.
   */
  def getConf: HiveConf = conf

  /**
   * Returns the catalog [[Table]] object with name 'tableName' in database 'dbName'.
   */
  def getTable2(dbName: String,
                tableName: String): Table = {
    client.getTable(dbName, tableName)
  }

  /**
   * Returns all field schemas of table 'tableName' in database 'dbName'.
   */
  def getSchemaFields(dbName: String,
                      tableName: String): Seq[FieldSchema] = {
    val table = getTable2(dbName, tableName)
    table.getTableType match {
      case tableType if HiveCatalogClient.keys(2).equals(tableType) =>
        client.getFields(dbName, tableName)
      case _ => table.getParameters.get(HiveCatalogClient.keys(1)) match {
        case format if HiveCatalogClient.keys(0).equals(format) =>
          val fields = new ListBuffer[FieldSchema]
          SchemaCache.loadSchema(client, dbName, tableName) foreach new FieldSchemaConverter(fields)
          fields.toList
        case _ =>
          client.getFields(dbName, tableName)
      }
    }
  }

  /**
   * Returns the [[StructType]] corresponding to the underlying
   * DataFrame table 'tableName' in database 'dbName'.
   */
  def getStructType(dbName: String,
                    tableName: String): StructType =
    SchemaCache.loadSchema(client, dbName, tableName)

  /**
   * Returns a list of the primary key field names of table 'tableName'
   * in database 'dbName' as defined in the catalog table schema.
   *
   * A primary key is a set of fields whose values uniquely identify
   * an event in the table.
   */
  def getPrimaryNames(dbName: String,
                      tableName: String): Seq[String] = {
    if (!SchemaCache.isSameTable(dbName, tableName)
        || SchemaCache.primaryNames.isEmpty) {
      getStructType(dbName, tableName)
    }
    SchemaCache.primaryNames.toList
  }

  /**
   * Returns a list of the positional indices of all primary key fields
   * of table 'tableName' in database 'dbName'.
   *
   * A primary key is a set of fields whose values uniquely identify
   * an event in the table.
   */
  def getPrimaryPositions(dbName: String,
                          tableName: String): Seq[Int] = {
    if (!SchemaCache.isSameTable(dbName, tableName)
        || SchemaCache.primaryPositions.isEmpty) {
      getStructType(dbName, tableName)
    }
    SchemaCache.primaryPositions.toList
  }

  /**
   * Returns a list of the secondary index field names of table 'tableName'
   * in database 'dbName' as defined in the catalog table schema.
   */
  def getSecondaryNames(dbName: String,
                        tableName: String): Seq[String] = {
    if (!SchemaCache.isSameTable(dbName, tableName)
        || SchemaCache.secondaryNames.isEmpty) {
      getStructType(dbName, tableName)
    }
    SchemaCache.secondaryNames.toList
  }

  /**
   * Returns a list of the positional indices of all secondary index fields
   * of table 'tableName' in database 'dbName'.
   */
  def getSecondaryPositions(dbName: String,
                            tableName: String): Seq[Int] = {
    if (!SchemaCache.isSameTable(dbName, tableName)
        || SchemaCache.secondaryPositions.isEmpty) {
      getStructType(dbName, tableName)
    }
    SchemaCache.secondaryPositions.toList
  }

}

private object HiveCatalogClient {
  @transient private val keys = Array(
    "".intern(),
    "".intern(),
    "".intern())
}
