/*
 * Extends the Hive CLI service so that client metadata requests are answered from a Spark SQL
 * context. During init, the configuration, a Spark-aware session manager and, under Kerberos, the
 * server's login user are written into fields of the parent class by reflection; the manager is
 * registered, and configure runs last. Each metadata call (tables, table types, columns, schemas)
 * lets the parent create its operation first. It then looks that operation up in the session
 * manager and applies a per-database function, which receives it, to databases from the Spark
 * catalog. Field names, patterns and messages come from a decoded string table in the companion
 * object.
 */
package org.apache.spark.sql.hive.catalog.sync

import java.io.IOException
import javax.security.auth.login.LoginException
import org.apache.hadoop.hive.shims.Utils
import org.apache.hive.service.auth.HiveAuthFactory
import org.apache.hive.service.cli.{GetInfoValue, GetInfoType, SessionHandle}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hive.service.ServiceException
import org.apache.hive.service.cli.CLIService
import org.apache.hive.service.server.HiveServer2
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.hive.thriftserver.ReflectionUtils

import scala.runtime.BooleanRef

class SparkCLIService(server: HiveServer2, val sqlContext: SQLContext)
  extends CLIService(server) with ConfigurableService {
  import SparkCLIService.strings

  /**
   * Built once per service. Every metadata method asks this instance for its operation manager, so
   * it must be the same object that init injects into the parent.
   */
  private val sessionMgr = new SparkSessionManager(server, sqlContext)

  @throws(classOf[ServiceException])
  override def init(conf: HiveConf): Unit = {

    // The parent keeps these in private fields, so they are set by reflection before addService.
    // Later getOperationManager lookups depend on the injected manager.
    ReflectionUtils.setSuperField(this, strings(13), conf)
    ReflectionUtils.setSuperField(this, strings(8), sessionMgr)
    addService(sessionMgr)

    // Kerberos login when security is enabled
    if (UserGroupInformation.isSecurityEnabled) try {
      HiveAuthFactory.loginFromKeytab(conf)
      val serverUser = Utils.getUGI
      ReflectionUtils.setSuperField(this, strings(5), serverUser)
    }
    catch {
      // Keytab and UGI failures are wrapped, so init surfaces only ServiceException.
      case e@(_: IOException | _: LoginException) =>
        throw new ServiceException(strings(12), e)
    }

    // This runs after the session manager is registered and after any login has finished.
    configure(conf)
  }

  @throws(classOf[ServiceException])
  override def getInfo(handle: SessionHandle, infoType: GetInfoType): GetInfoValue = {
    infoType match {
      case GetInfoType.CLI_SERVER_NAME => new GetInfoValue(strings(10))
      case GetInfoType.CLI_DBMS_NAME => new GetInfoValue(strings(9))
      // The version is read from the running SparkContext rather than from a constant.
      case GetInfoType.CLI_DBMS_VER => new GetInfoValue(sqlContext.sparkContext.version)
      case _ => super.getInfo(handle, infoType)
    }
  }

@throws(classOf[ServiceException])
  private def matchesPattern(s:String) = {
    // A null pattern gives false without calling matches.
    s != null && s.matches(strings(14))
  }

  /* (non-Javadoc)
   * @see org.apache.hive.service.cli.CLIService#getTables(org.apache.hive.service.cli.SessionHandle, java.lang.String, java.lang.String, java.lang.String, java.util.List)
   */
  @throws(classOf[ServiceException])
  override def getTables(
                                 handle: SessionHandle, catalog: String, schemaPattern: String,
                                 tableNamePattern: String, tableTypes: java.util.List[String]) = {
    val tables = super.getTables(handle, catalog, schemaPattern, tableNamePattern, tableTypes)
    // The parent's returned handle identifies the operation, and the cast throws if the manager
    // holds another operation type.
    val operation = sessionMgr.getOperationManager.getOperation(tables).asInstanceOf[TablesOperation]
    val matched = matchesPattern(tableNamePattern)

    var dbs = sqlContext.sessionState.catalog.listDatabases()
    // A null value, an empty value or one value from the table keeps the full database list. Any
    // other value is passed to listDatabases as a pattern.
    schemaPattern match {
      case null | "" =>
      case p if p == strings(2) =>
      case p => dbs = sqlContext.sessionState.catalog.listDatabases(p)
    }

    val f = new TablesFunction(this, tableNamePattern, tableTypes, operation, matched)
    dbs.foreach(f)

    tables
  }

  @throws(classOf[ServiceException])
  override def getTableTypes(handle: SessionHandle) = {
    val tableTypes = super.getTableTypes(handle)
    // This one mutable flag is shared by every call of the function across all databases.
    val first = BooleanRef.create(false)
    val operation = sessionMgr.getOperationManager
      .getOperation(tableTypes)
      .asInstanceOf[TableTypesOperation]
    val dbs = sqlContext.sessionState.catalog.listDatabases()
    val f = new TableTypesFunction(this, first, operation)
    dbs.foreach(f)

    tableTypes
  }

  @throws(classOf[ServiceException])
  override def getColumns(sessionHandle: SessionHandle,
                          catalogName: String,
                          schemaName: String,
                          tableName: String,
                          columnName: String) = {
    val columns = super.getColumns(sessionHandle, catalogName, schemaName, tableName, columnName)
    val operation = sessionMgr.getOperationManager.getOperation(columns).asInstanceOf[ColumnMetadataOperation]
    val matched = matchesPattern(tableName)

    var dbs = sqlContext.sessionState.catalog.listDatabases()
    schemaName match {
      case null | "" =>
      // The same rule applies, but it compares against a different table entry.
      case p if p == strings(6) =>
      case p => dbs = sqlContext.sessionState.catalog.listDatabases(p)
    }

    val f = new TableListingHandler(this, tableName, columnName, operation, matched)
    dbs.foreach(f)

    columns
  }


  /* (non-Javadoc)
   * @see org.apache.hive.service.cli.CLIService#getSchemas(org.apache.hive.service.cli.SessionHandle, java.lang.String, java.lang.String)
   */
  @throws(classOf[ServiceException])
  override def getSchemas(sessionHandle: SessionHandle, catalog: String, schemaName: String) = {
    val schemas = super.getSchemas(sessionHandle, catalog, schemaName)
    val operation = sessionMgr.getOperationManager.getOperation(schemas).asInstanceOf[SchemasOperation]

    println(strings(3))
    println(strings(7))

    val first = BooleanRef.create(false)

    catalog match {
      case null => println(strings(4))
      case _ => println(strings(0) + catalog)
    }

    schemaName match {
      case null => println(strings(1))
      case _ => println(strings(11) + schemaName)
    }


    // Databases are chosen by the same rule as in getTables, using schemaName.
    var dbs = sqlContext.sessionState.catalog.listDatabases()
    schemaName match {
      case null | "" =>
      case p if p == strings(2) =>
      case p => dbs = sqlContext.sessionState.catalog.listDatabases(p)
    }

    val f = new FirstTableNotifier(this, operation, first)
    dbs.foreach(f)

    schemas
  }
}

object SparkCLIService {
  // XOR mask cycled over each encoded segment
  private val mask = Array(14, 23, 110, 107, 17, 8, 21)

  // String table: each source holds length-prefixed segments, decoded with its own key
  private val strings: Array[String] = {
    val decoded = new Array[String](15)
    var count = 0
    // Each tuple holds encoded text, the length of its first segment and a key. Each later
    // segment's length is stored as the single char just before that segment.
    for ((encoded, firstLength, key) <- Seq(("", 6, 47), ("", 8, 54))) {
      var pos = 0
      var length = firstLength
      var more = true
      while (more) {
        val chars = encoded.substring(pos, pos + length).toCharArray
        for (idx <- chars.indices)
          // Each char is XORed with the key combined with a mask entry chosen by its position in
          // the segment, so index 8 uses mask(1).
          chars(idx) = (chars(idx) ^ (key ^ mask(idx % 7))).toChar
        // count runs across both sources and fills slots in the order the segments appear, out of
        // 15.
        decoded(count) = new String(chars).intern()
        count += 1
        pos += length
        // When pos reaches the end of the text, this source is finished and the next tuple starts.
        if (pos < encoded.length) {
          length = encoded.charAt(pos)
          pos += 1
        } else more = false
      }
    }
    decoded
  }
}
