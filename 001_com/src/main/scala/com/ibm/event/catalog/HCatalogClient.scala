/*
 * Reads table metadata from a Hive metastore and turns the Spark schema JSON stored in a table's
 * parameters into a Spark StructType. While parsing that JSON, colsFromJson also records the
 * sharding-key and primary-key column names and their positions in lists held by the companion
 * object. These lists are shared by every client instance and are guarded by the companion
 * object's lock. They describe only the table parsed most recently. The four key getters reparse
 * when a different table is asked for or the wanted list is empty, then return a copy of the list.
 */
package com.ibm.event.catalog

import scala.collection.mutable.ListBuffer
import scala.collection.JavaConversions.asScalaBuffer
import scala.util.parsing.json.JSON

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.{FieldSchema, Table}

import org.apache.spark.sql.types.{StructField, StructType}

/**
 * Each instance opens its own metastore client from the given configuration.
 */
class HCatalogClient(hiveconf: HiveConf) {
  private val hms: HiveMetaStoreClient = new HiveMetaStoreClient(hiveconf)

  /**
   * Builds a separate metastore client from the other client's configuration instead of reusing
   * its connection.
   */
  def this(hClient: HCatalogClient) {
    this(hClient.getHiveConf)
  }

  def getHiveConf : HiveConf = {
    hiveconf
  }

  def getTable(dbname: String, tabname: String) : Table = {
    hms.getTable(dbname, tabname)
  }

  def getTableCols(dbname: String, tabname: String) : Seq[FieldSchema] = {
    val t = getTable(dbname, tabname)
    // Only non-managed tables whose provider parameter names the event datasource get their
    // columns from the schema JSON. Every other table uses the metastore's own field list.
    if ("MANAGED_TABLE" == t.getTableType) {
      asScalaBuffer(hms.getFields(dbname, tabname))
    } else {
      if ("com.ibm.event.datasource" == t.getParameters.get("spark.sql.sources.provider")) {
        var fields = new ListBuffer[FieldSchema]()
        val flds = HCatalogClient.colsFromJson(hms, dbname, tabname)
        for (a <- flds) {
          // Each Spark type is stored by its simple name, for example IntegerType as "int", with
          // an empty column comment.
          fields += new FieldSchema(a.name, a.dataType.simpleString, "")
        }
        fields.toList
      } else {
        asScalaBuffer(hms.getFields(dbname, tabname))
      }
    }
  }

  def getResolvedSchemaTableCols(dbname: String, tabname: String) : StructType = {
    HCatalogClient.colsFromJson(hms, dbname, tabname)
  }

  def getShardingColNames(dbname: String, tabname: String) : Seq[String] = HCatalogClient.synchronized {
    // hack to get the sharding column names for a given table
    if (!HCatalogClient.isSameTab(dbname, tabname) ||
        HCatalogClient.shardColNames.isEmpty) {
      // The returned schema is discarded; the call only refills the shared key lists for this
      // table.
      getResolvedSchemaTableCols(dbname, tabname)
    }
    HCatalogClient.shardColNames.toList
  }

  def getShardingColIdx(dbname: String, tabname: String) : Seq[Int] = HCatalogClient.synchronized {
    // hack to get the sharding column indexes for a given table
    if (!HCatalogClient.isSameTab(dbname, tabname) ||
        HCatalogClient.shardColIdx.isEmpty) {
      getResolvedSchemaTableCols(dbname, tabname)
    }
    HCatalogClient.shardColIdx.toList
  }

  def getPrimaryKeyColNames(dbname: String, tabname: String) : Seq[String] = HCatalogClient.synchronized {
    // hack to get the primary key column names for a given table
    if (!HCatalogClient.isSameTab(dbname, tabname) ||
        HCatalogClient.pkColNames.isEmpty) {
      getResolvedSchemaTableCols(dbname, tabname)
    }
    HCatalogClient.pkColNames.toList
  }

  def getPrimaryKeyColIdx(dbname: String, tabname: String) : Seq[Int] = HCatalogClient.synchronized {
    // hack to get the primary key column indexes for a given table
    if (!HCatalogClient.isSameTab(dbname, tabname) ||
        HCatalogClient.pkColIdx.isEmpty) {
      getResolvedSchemaTableCols(dbname, tabname)
    }
    HCatalogClient.pkColIdx.toList
  }
}

object HCatalogClient {
  /**
   * The db and tab fields name the table whose keys the lists below currently hold; both stay null
   * until the first parse.
   */
  private var db : String = null
  private var tab : String = null
  private var shardColNames = new ListBuffer[String]()
  private var pkColNames = new ListBuffer[String]()
  private var shardColIdx = new ListBuffer[Int]()
  private var pkColIdx = new ListBuffer[Int]()

  private def colsFromJson(hms: HiveMetaStoreClient, dbname: String, tabname: String) : StructType = HCatalogClient.synchronized {
    val t = hms.getTable(dbname, tabname)

    // keep track of the current table being processed
    HCatalogClient.db = dbname
    HCatalogClient.tab = tabname
    // The lists are emptied after db and tab are set, so they hold only this table's keys once the
    // loop below ends.
    HCatalogClient.shardColNames.clear()
    HCatalogClient.shardColIdx.clear()
    HCatalogClient.pkColNames.clear()
    HCatalogClient.pkColIdx.clear()

    var fields = new ListBuffer[StructField]()
    val params = t.getParameters()

    // The schema JSON is under one key or, when long, split across numbered keys that are joined
    // in order 0 until parts.
    val single = Option(params.get("spark.sql.sources.schema"))
    // When the single schema key exists, parts is 0 and nothing is appended. With numParts "3",
    // part.0, part.1 and part.2 are joined in that order.
    val parts = if (single.isDefined) 0 else params.get("spark.sql.sources.schema.numParts").toInt
    val shardCols =
      // A comma-separated list becomes a set of names, so "a,b" gives Map(a -> 1, b -> 1) and
      // getOrElse returns 0 for any other column.
      params.get("shrd_col_names").split(",").map(x => (x, 1)).toMap
    val pkCols =
      params.get("pk_col_names").split(",").map(x => (x, 1)).toMap

    val sb = new StringBuilder(single.getOrElse(""))
    var pos = 0
    for (x <- 0 until parts) {
      sb.append(params.get("spark.sql.sources.schema.part." + x))
    }
    val jschema = JSON.parseFull(sb.toString())
    // The JSON must hold a top-level "fields" array whose entries carry "name" and "type" strings.
    val json = jschema.get.asInstanceOf[Map[String, Any]]("fields").asInstanceOf[List[Map[String, String]]]
    json.foreach(a => {
      // Every field is built as non-nullable, whatever the JSON says.
      val new_field = new StructField(a("name"),
                                      TypeMapping.getSparkTypeForScala(a("type")),
                                      false)
      fields += new_field
      // keep track of the attributes which are specified as sharding key
      if (shardCols.getOrElse(new_field.name, 0) > 0) {
        HCatalogClient.shardColNames += new_field.name
        HCatalogClient.shardColIdx += pos
      }
      // keep track of the attributes which are specified as primary key
      if (pkCols.getOrElse(new_field.name, 0) > 0) {
        HCatalogClient.pkColNames += new_field.name
        HCatalogClient.pkColIdx += pos
      }
      // pos is the field's index in JSON order, so the recorded indexes line up with the positions
      // in the returned StructType.
      pos += 1
    })
    StructType(fields.toList)
  }

  private def isSameTab(dbname: String, tabname: String) : Boolean = {
    // Because db starts as null, the first call never matches and always triggers a parse.
    dbname == HCatalogClient.db && tabname == HCatalogClient.tab
  }
}
