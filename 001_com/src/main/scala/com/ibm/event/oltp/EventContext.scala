package com.ibm.event.oltp

import scala.collection.mutable
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.types._

import com.ibm.event.EventException
import com.ibm.event.api.{EventClient, EventResult}
import com.ibm.event.api.message.EventMessage.QueryPayload
import com.ibm.event.catalog._
import com.ibm.event.coordination.{Manager, ZkUtil}

/** An error reported by the engine or met on the way to it. */
case class EventError(errStr: String)

/** The outcome of an insert: failed when the engine or the way to it reported an error. */
class InsertResult(val error: Option[EventError]) {
  def failed(): Boolean = error.isDefined

  override def toString: String =
    error.map(e => s"InsertResult(failed: ${e.errStr})").getOrElse("InsertResult(success)")
}

/**
 * The client's context of one database: its tables, and inserts into them.
 *
 * Requests go to the engine daemons that the endpoints in ConfigurationReader lead to, as SiQL
 * texts in braces:
 *   {createDatabase:DB}  {dropDatabase:DB}  {listTables:DB}  {dropTable:DB,T}
 *   {createTable:DB,SPEC}  where SPEC is the table in the engine's schema grammar
 *                          (EventCatalog), with 0 for the ids the engine assigns
 *   {insert:DB,T}  with an INGEST_TRANSCAN payload of rows (RowBuffer)
 *   {startRollerIteration:DB,T,SHARD}  {endRollerIteration:DB,T,SHARD}
 * and, from EventCatalog, {describeTable:T}.
 */
class EventContext private (val dbName: String) {

  import EventContext._

  def openDatabase(): Option[EventError] = EventContext.openDatabase(dbName)

  def createTable(tableSchema: TableSchema): Option[EventError] =
    sendRequest(s"{createTable:$dbName,${tableSpec(tableSchema, Nil)}}")

  def createTableWithIndex(tableSchema: TableSchema, index: IndexSpecification): Option[EventError] =
    sendRequest(s"{createTable:$dbName,${tableSpec(tableSchema, Seq(index))}}")

  def dropTable(tableName: String): Option[EventError] = sendRequest(s"{dropTable:$dbName,$tableName}")

  def getTable(tableName: String): ResolvedTableSchema = EventCatalog.getSchema(dbName, tableName)

  def getTableNamesAndSchemas: Iterator[(String, ResolvedTableSchema)] = {
    val result = request(s"{listTables:$dbName}")
    if (result.errorCode != 0) {
      throw new EventException(result.errMsg)
    }
    val names = result.iterator().next().getQueryReply.getStride.toStringUtf8
    names.split("\n").filter(_.nonEmpty).iterator.map(name => (name, getTable(name)))
  }

  /**
   * Sends the rows to the daemons of their shards, one buffer per daemon.
   */
  def batchInsert(table: ResolvedTableSchema, rows: IndexedSeq[Row]): Option[EventError] = {
    val buffer = new BatchInsertBuffer(table, s"{insert:$dbName,${table.tableName}}")
    // the pool lends a connection to one user at a time, and the buffer keeps one RowBuffer per client
    val clients = mutable.Map[(String, Int), EventClient]()
    try {
      rows.foreach { row =>
        val shardHash = table.computeShardHash(row)
        val shard = TableSchema.shardOf(shardHash, table.numShards)
        val daemon = coordinatorCache.getAnyActiveDaemonForShard(dbName, table.tableGroupID.toString, shard)
        val client = clients.getOrElseUpdate(daemon, pool.getNextConnection(daemon._1, daemon._2))
        buffer.add(client, row, shardHash)
      }
      buffer.flush()
    } catch {
      case e: Exception => Some(EventError(e.getMessage))
    } finally {
      clients.values.foreach(pool.returnConnection)
    }
  }

  def batchInsertAsync(table: ResolvedTableSchema, rows: IndexedSeq[Row]): Future[InsertResult] =
    Future(new InsertResult(batchInsert(table, rows)))(ExecutionContext.global)

  def insert(table: ResolvedTableSchema, row: Row): InsertResult =
    new InsertResult(batchInsert(table, IndexedSeq(row)))

  override def toString: String = s"EventContext($dbName)"
}

object EventContext {

  private val contexts = mutable.Map[String, EventContext]()

  lazy val pool: ConnectionPool = new UnlimitedConnectionPool

  private var cache: CoordinatorCache = _

  // made on first use: it asks the engine for the topology at once, which needs the endpoints
  // set first; cleanUp drops it with the connections
  def coordinatorCache: CoordinatorCache = synchronized {
    if (cache == null) cache = new CoordinatorCache
    cache
  }

  def getEventContext(dbName: String): EventContext = contexts.synchronized {
    contexts.getOrElseUpdate(dbName, new EventContext(dbName))
  }

  def createDatabase(dbName: String): EventContext = {
    val error = sendRequest(s"{createDatabase:$dbName}")
    if (error.isDefined) {
      throw new EventException(s"create database $dbName: ${error.get.errStr}")
    }
    getEventContext(dbName)
  }

  def openDatabase(dbName: String): Option[EventError] = try {
    new Manager(new ZkUtil().getEnsemble()).getCoordinator().getDatabase(dbName)
    None
  } catch {
    case e: Exception => Some(EventError(s"open database $dbName: ${e.getMessage}"))
  }

  def dropDatabase(dbName: String): Option[EventError] = {
    val error = sendRequest(s"{dropDatabase:$dbName}")
    if (error.isEmpty) {
      contexts.synchronized(contexts.remove(dbName))
    }
    error
  }

  /** The names of the engine's databases, waiting at most timeout milliseconds. */
  def getNamesOfDatabases(timeout: Int): Iterator[String] = {
    val names = Future {
      new Manager(new ZkUtil().getEnsemble()).getCoordinator().getDatabases().map(_.getName())
    }(ExecutionContext.global)
    Await.result(names, timeout.millis).iterator
  }

  def getTable(dbName: String, tableName: String): ResolvedTableSchema =
    getEventContext(dbName).getTable(tableName)

  def startRollerIteration(dbName: String, tableName: String, shardID: Int): Option[EventError] =
    sendRequest(s"{startRollerIteration:$dbName,$tableName,$shardID}")

  def endRollerIteration(dbName: String, tableName: String, shardID: Int): Option[EventError] =
    sendRequest(s"{endRollerIteration:$dbName,$tableName,$shardID}")

  /** Closes all connections and forgets the contexts and the topology. */
  def cleanUp(): Unit = {
    pool.closeAllConnections()
    synchronized(cache = null)
    contexts.synchronized(contexts.clear())
  }

  /** Sends a request without payload to the first active daemon. */
  private def request(siql: String): EventResult = {
    val daemon = new Manager(new ZkUtil().getEnsemble()).getCoordinator().getFirstActiveDaemon()
    val client = pool.getNextConnection(daemon.getHostname(), daemon.getPort())
    try {
      client.request(siql, QueryPayload.Type.NOT_APPLICABLE, null, -1L, false)
    } finally {
      pool.returnConnection(client)
    }
  }

  private def sendRequest(siql: String): Option[EventError] = try {
    val result = request(siql)
    if (result.errorCode != 0) Some(EventError(result.errMsg)) else None
  } catch {
    case e: Exception => Some(EventError(e.getMessage))
  }

  private val sortOrderNames = Map[ColumnOrder, String](
    ColumnOrder.AscendingNullsLast -> "Ascending",
    ColumnOrder.AscendingNullsFirst -> "AscendingNullsFirst",
    ColumnOrder.DescendingNullsLast -> "Descending",
    ColumnOrder.DescendingNullsFirst -> "DescendingNullsFirst")

  /**
   * The table in the schema grammar of EventCatalog.SchemaFileParser. Ids, sizes and versions
   * the engine assigns are given as 0.
   */
  private[event] def tableSpec(t: TableSchema, indexes: Seq[IndexSpecification],
                               tableID: Long = 0, tableGroupName: String = null, tableGroupID: Long = 0,
                               schemaVersion: Long = 0): String = {
    def columns(keyword: String, names: Seq[String]): String =
      if (names.isEmpty) "" else (keyword +: names.map("Column " + _)).mkString(" ")
    val fields = t.schema.fields.map(f =>
      s"Column ${f.name} ${TypeMapping.getEventTypeForSchema(f.dataType, f.nullable)}")
    val indexSpecs = indexes.zipWithIndex.map { case (i, n) =>
      Seq(s"Index ${i.indexName} IndexID ${i.indexID.getOrElse(n)}",
        columns("EqualityColumns", i.equalColumns),
        if (i.sortColumns.isEmpty) ""
        else ("SortColumns" +: i.sortColumns.map(s => s"Column ${s.columnName} ${sortOrderNames(s.order)}")).mkString(" "),
        columns("IncludeColumns", i.includeColumns)).mkString(" ")
    }
    (Seq(s"FormatVersion 1 Table ${t.tableName} TableID $tableID",
      s"TableGroupName ${Option(tableGroupName).getOrElse(t.tableName)} TableGroupID $tableGroupID",
      "BlockSize 0 BankStrideSize 0") ++ fields ++
      Seq(columns("ShardingKey", t.shardingColumns)) ++ indexSpecs ++
      Seq(columns("PrimaryKey", t.pkColumns), columns("PartitionKey", t.partitionColumns.getOrElse(Nil)),
        s"SchemaVersion $schemaVersion")).filter(_.nonEmpty).mkString("\n")
  }

  /**
   * Writes rows of a table into a RowBuffer, and its header, in the layout the engine reads
   * (all values in the buffer's native byte order):
   *
   *  - header: totalSize Long (size of the payload after this field), fixSize Long (size of
   *    header and fixed rows after totalSize and fixSize), field name list length Int, number of
   *    rows Int, number of type codes Int, the type codes (Long each), their levels (Short each:
   *    0 for a column, deeper for the element types of arrays and maps), the column names joined
   *    by ",";
   *  - the fixed rows, one after the other: per column its value (its width by
   *    getWidthAlignmentForType) with a null byte after it when nullable, and for strings,
   *    arrays and maps a null byte before an 8-byte offset of the value in the var data; after
   *    the columns the row's shard hash (Int, the last type code);
   *  - varSize Long, then the var data, which grows down from the end of the buffer. Offsets are
   *    negative, counted from the end of the payload. A string is its length Int and its UTF-8
   *    bytes; an array or a map is its number of elements Int and then its elements (a map: key,
   *    value, key, value...) laid out like columns.
   */
  case class InternalRowSerializer(tableSchema: TableSchema) {

    private val fields = tableSchema.schema.fields

    private def typeCodes(dt: DataType, nullable: Boolean, level: Short): Seq[(Long, Short)] = {
      val nullFlag = if (nullable) 1L << 9 else 0L
      val repeat = (0xdL | 1L << 8, (level + 1).toShort)
      dt match {
        case ArrayType(e, containsNull) =>
          (0xdL | 1L << 11 | nullFlag, level) +: repeat +: typeCodes(e, containsNull, (level + 1).toShort)
        case MapType(k, v, valueContainsNull) =>
          Seq((0xdL | 1L << 10 | nullFlag, level), repeat) ++
            typeCodes(k, nullable = false, (level + 1).toShort) ++
            typeCodes(v, valueContainsNull, (level + 1).toShort)
        case _ => Seq((baseCode(dt) | nullFlag, level))
      }
    }

    private def baseCode(dt: DataType): Long = dt match {
      case ByteType => 0x1
      case ShortType => 0x2
      case IntegerType => 0x3
      case LongType => 0x4
      case DateType => 0x6
      case TimestampType => 0x8
      case FloatType => 0x9
      case DoubleType => 0xa
      case StringType => 0xc
      case BooleanType => 0xe
      case _ => throw new EventException("unsupported data type " + dt)
    }

    // the columns' codes, then the shard hash (Int, not nullable)
    private lazy val codes: Seq[(Long, Short)] =
      fields.flatMap(f => typeCodes(f.dataType, f.nullable, 0)) :+ ((0x3L, 0.toShort))

    private lazy val fieldNames = fields.map(_.name).mkString(",").getBytes("UTF-8")

    // the null byte of arrays and maps comes before their value (RowBuffer.isGroupType)
    private def isGroupType(dt: DataType): Boolean = dt match {
      case ArrayType(_, _) | MapType(_, _, _) => true
      case _ => false
    }

    def getWidthAlignmentForType(dt: DataType): (Int, Int) = dt match {
      case ByteType | BooleanType => (1, 1)
      case ShortType => (2, 2)
      case IntegerType | FloatType | DateType => (4, 4)
      case _ => (8, 8)
    }

    private def slotSize(dt: DataType, nullable: Boolean): Int =
      getWidthAlignmentForType(dt)._1 + (if (nullable) 1 else 0)

    def fixVarHeaderSize(): Int = 8 + 8 + 4 + 4 + 4 + codes.size * (8 + 2) + fieldNames.length

    def fixPortionSize(): Int = fields.map(f => slotSize(f.dataType, f.nullable)).sum + 4

    private def varSize(dt: DataType, value: Any): Int = (dt, value) match {
      case (_, null) => 0
      case (StringType, s) => 4 + s.toString.getBytes("UTF-8").length
      case (ArrayType(e, containsNull), a: Seq[_]) =>
        4 + a.size * slotSize(e, containsNull) + a.map(varSize(e, _)).sum
      case (MapType(k, v, containsNull), m: scala.collection.Map[_, _]) =>
        4 + m.size * (slotSize(k, false) + slotSize(v, containsNull)) +
          m.map { case (key, value) => varSize(k, key) + varSize(v, value) }.sum
      case _ => 0
    }

    // the var data of a value without the var data of its elements, which their slots reserve
    private def blockSize(dt: DataType, value: Any): Int = (dt, value) match {
      case (ArrayType(e, containsNull), a: Seq[_]) => 4 + a.size * slotSize(e, containsNull)
      case (MapType(k, v, containsNull), m: scala.collection.Map[_, _]) =>
        4 + m.size * (slotSize(k, false) + slotSize(v, containsNull))
      case _ => varSize(dt, value)
    }

    def varPortitionSize(row: Row): Int = fields.indices.map(i => varSize(fields(i).dataType, row.get(i))).sum

    def calculateTranscanBufferSize(rows: Iterable[Row]): Int =
      fixVarHeaderSize() + rows.map(r => fixPortionSize() + varPortitionSize(r)).sum + 8

    def generateFixVarPayloadForRow(row: Row, shardHash: Int, buf: RowBuffer): (Int, Int) = {
      val bb = buf.buff
      var (head, tail) = buf.gap()

      // writes a value (or null) into its slot at `at`, its var data below `tail`
      def writeSlot(at: Int, dt: DataType, nullable: Boolean, value: Any): Unit = {
        val (width, _) = getWidthAlignmentForType(dt)
        val group = isGroupType(dt)
        val valueAt = if (group && nullable) at + 1 else at
        if (nullable) bb.put(if (group) at else at + width, (if (value == null) 1 else 0).toByte)
        if (value == null) {
          if (!nullable) throw new EventException(s"null value for a column that is not nullable: $dt")
        } else if (group || dt == StringType) {
          tail -= blockSize(dt, value)
          bb.putLong(valueAt, tail - buf.bufferSize)
          writeVar(tail, dt, value)
        } else (dt, value) match {
          case (ByteType, v: Byte) => bb.put(valueAt, v)
          case (BooleanType, v: Boolean) => bb.put(valueAt, (if (v) 1 else 0).toByte)
          case (ShortType, v: Short) => bb.putShort(valueAt, v)
          case (IntegerType, v: Int) => bb.putInt(valueAt, v)
          case (LongType, v: Long) => bb.putLong(valueAt, v)
          case (FloatType, v: Float) => bb.putFloat(valueAt, v)
          case (DoubleType, v: Double) => bb.putDouble(valueAt, v)
          case (DateType, v: java.sql.Date) => bb.putInt(valueAt, DateTimeUtils.fromJavaDate(v))
          case (TimestampType, v: java.sql.Timestamp) =>
            bb.putLong(valueAt, DateTimeUtils.fromJavaTimestamp(v))
          case _ => throw new EventException(s"value $value does not fit type $dt")
        }
      }

      // writes the var data of a string, array or map at `at`
      def writeVar(at: Int, dt: DataType, value: Any): Unit = (dt, value) match {
        case (StringType, s) =>
          val bytes = s.toString.getBytes("UTF-8")
          bb.putInt(at, bytes.length)
          System.arraycopy(bytes, 0, bb.array(), at + 4, bytes.length)
        case (ArrayType(e, containsNull), a: Seq[_]) =>
          bb.putInt(at, a.size)
          a.zipWithIndex.foreach { case (v, i) =>
            writeSlot(at + 4 + i * slotSize(e, containsNull), e, containsNull, v)
          }
        case (MapType(k, v, containsNull), m: scala.collection.Map[_, _]) =>
          bb.putInt(at, m.size)
          val pairSize = slotSize(k, false) + slotSize(v, containsNull)
          m.toSeq.zipWithIndex.foreach { case ((key, value), i) =>
            writeSlot(at + 4 + i * pairSize, k, nullable = false, key)
            writeSlot(at + 4 + i * pairSize + slotSize(k, false), v, containsNull, value)
          }
        case _ => throw new EventException(s"value $value does not fit type $dt")
      }

      var at = head
      fields.indices.foreach { i =>
        writeSlot(at, fields(i).dataType, fields(i).nullable, row.get(i))
        at += slotSize(fields(i).dataType, fields(i).nullable)
      }
      bb.putInt(at, shardHash)
      head = at + 4
      (head, tail)
    }

    def generateFixVarHeaders(buf: RowBuffer): Unit = {
      val bb = buf.buff
      val (head, _) = buf.gap()
      bb.putLong(0, buf.size - 8)
      bb.putLong(8, head - 16)
      bb.putInt(16, fieldNames.length)
      bb.putInt(20, buf.getNumRows)
      bb.putInt(24, codes.size)
      codes.zipWithIndex.foreach { case ((code, level), i) =>
        bb.putLong(28 + i * 8, code)
        bb.putShort(28 + codes.size * 8 + i * 2, level)
      }
      System.arraycopy(fieldNames, 0, bb.array(), 28 + codes.size * 10, fieldNames.length)
      bb.putLong(head, buf.size - head - 8)
    }
  }
}
