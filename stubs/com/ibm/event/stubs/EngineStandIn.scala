/*
 * STAND-IN for the engine daemon, which no package serves. It is not the engine: it speaks the
 * engine end of the client protocol (com.ibm.event.api.EventClient) on 127.0.0.1:5555 by default,
 * keeps a catalog of databases, table groups (one per table), shards and tables, and hands the
 * rest to what is on the classpath: rows go into an embedded in-memory Derby database (one
 * schema per database, one SQL table per table, with the row's shard in a SHARD column), table
 * specs are parsed with the project's EventCatalog parser and written back in its grammar, and
 * insert payloads are read in the layout of the project's RowBuffer and
 * EventContext.InternalRowSerializer. It answers the requests EventContext and EventCatalog send
 * (see EventContext), the topology request and the query text of the project's GenerateSiQL,
 * which Derby evaluates. Given a ZooKeeper ensemble, it also registers itself there as an active
 * daemon (a restarted node keeps its id), answers the topology request with every daemon
 * registered there, and writes its databases, table groups and shards with the project's
 * DaemonRegistryImpl and ShardRegistryImpl, its tables' nodes (table group, table shards) and, as
 * the groomer's bookkeeping when a roller iteration starts, the shard's last groomed tablet id
 * (lasttabletid), and removes them again on drops, as the engine does for the clients that read
 * ZooKeeper directly.
 *
 * Run: bin/run com.ibm.event.stubs.EngineStandIn [port [shards per table [ZooKeeper host:port]]]
 */
package com.ibm.event.stubs

import java.io._
import java.net.{InetAddress, InetSocketAddress, ServerSocket, Socket}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import java.sql.{Connection, DriverManager}

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.types._
import org.apache.zookeeper.CreateMode

import com.ibm.event.EventException
import com.ibm.event.api.EventClient
import com.ibm.event.api.message.EventMessage
import com.ibm.event.api.message.EventMessage._
import com.ibm.event.catalog.{CatalogParsers, ResolvedTableSchema, TableSchema}
import com.ibm.event.coordination.{Curator, DaemonRegistryImpl, ShardRegistry, ShardRegistryImpl, ZkUtil}
import com.ibm.event.oltp.EventContext

object EngineStandIn {
  def main(args: Array[String]): Unit = {
    val port = if (args.length > 0) args(0).toInt else 5555
    val shards = if (args.length > 1) args(1).toInt else 4
    val engine = new EngineStandIn(requestedPort = port, numShards = shards, zooKeeper = args.lift(2)).start()
    println(s"engine stand-in listening on ${engine.host}:${engine.port}")
  }
}

class EngineStandIn(val host: String = "127.0.0.1", requestedPort: Int = 5555, val numShards: Int = 4,
                    zooKeeper: Option[String] = None) {

  private val server = new ServerSocket()
  server.bind(new InetSocketAddress(InetAddress.getByName(host), requestedPort))
  private val dataDir = Files.createTempDirectory("engine-standin").toFile
  System.setProperty("derby.stream.error.file", new File(dataDir, "derby.log").getPath)
  private val derbyUrl = s"jdbc:derby:memory:engine${System.identityHashCode(this)}"
  private val sql: Connection = DriverManager.getConnection(derbyUrl + ";create=true")
  private val connections = mutable.Set[Socket]()

  private case class Database(id: Long, sharedPath: String,
                              tables: mutable.LinkedHashMap[String, ResolvedTableSchema])
  private val databases = mutable.LinkedHashMap[String, Database]()
  private val rollerIterations = mutable.Set[(String, String, Int)]()
  private var lastID = 0L
  private var schemaVersion = 0L

  def port: Int = server.getLocalPort

  private val curator = zooKeeper.map(new Curator(_))
  private val daemonRegistry = curator.map(new DaemonRegistryImpl(_))
  private val shardRegistry = curator.map(c => new ShardRegistryImpl(c, daemonRegistry.get))
  // The daemon's id: the one it is registered under in ZooKeeper (a restarted node), else the next free one.
  private val registered = registeredDaemons.map(_.toBuilder).find(d => d.getHostname == host && d.getPort == port)
  private val nodeID = registered.fold((0 +: registeredDaemons.map(_.toBuilder.getNodeID)).max + 1)(_.getNodeID)

  /** The daemons registered in ZooKeeper (none without it), by id. */
  private def registeredDaemons: Seq[ZKNodeMsg] = curator.filter(_.hasNode(DaemonRegistryImpl.SERVERS)).toSeq.flatMap { c =>
    c.getChildren(DaemonRegistryImpl.SERVERS).asScala.filter(_.startsWith(DaemonRegistryImpl.SERVER)).map { s =>
      val path = DaemonRegistryImpl.SERVERS + "/" + s
      def data(name: String) = c.getData(path + "/" + name)
      new ZKNodeMsg(c.getData(path).toInt, data(DaemonRegistryImpl.HOSTNAME), data(DaemonRegistryImpl.PORT).toInt,
        data(DaemonRegistryImpl.PATH), c.hasNode(path + DaemonRegistryImpl.ACTIVE))
    }.sortBy(_.toBuilder.getNodeID)
  }

  def start(): EngineStandIn = {
    daemonRegistry.foreach { r =>
      if (registered.isEmpty) r.registerDaemon(host, port, dataDir.getPath, nodeID)
      // a node restarted at once: the killed process's marks stay until its session expires
      if (registered.exists(_.getIsActive)) r.deactivateDaemon_(host, port)
      r.activateDaemon_(host, port)
    }
    val acceptor = new Thread(new Runnable {
      override def run(): Unit = while (!server.isClosed) {
        try {
          val socket = server.accept()
          connections.synchronized(connections += socket)
          val handler = new Thread(new Runnable { override def run(): Unit = serve(socket) })
          handler.setDaemon(true)
          handler.start()
        } catch {
          case _: IOException => // closed
        }
      }
    }, s"engine-standin-$port")
    acceptor.start()
    this
  }

  def stop(): Unit = {
    server.close()
    curator.foreach(_.closeClient())
    connections.synchronized(connections.foreach(_.close()))
    sql.close()
    try DriverManager.getConnection(derbyUrl + ";drop=true") catch {
      case _: java.sql.SQLException => // Derby reports a dropped database as an exception
    }
  }

  /** The stored rows of a table with their shard, in insertion order. */
  def storedRows(dbName: String, tableName: String): Seq[(Seq[Any], Int)] = synchronized {
    val table = databases(dbName).tables(tableName)
    val statement = sql.createStatement()
    val rs = statement.executeQuery(s"SELECT * FROM ${sqlName(dbName, tableName)} ORDER BY SEQ")
    val rows = mutable.ArrayBuffer[(Seq[Any], Int)]()
    while (rs.next()) {
      rows += ((table.schema.fields.indices.map(i => rs.getObject(i + 1)), rs.getInt("SHARD")))
    }
    statement.close() // a result set left open would hold Derby's lock on the table
    rows
  }

  private def serve(socket: Socket): Unit = {
    val in = new DataInputStream(new BufferedInputStream(socket.getInputStream))
    val out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream))
    try {
      while (true) {
        val frame = new DataInputStream(new ByteArrayInputStream(EventClient.readFrame(in)))
        val (code, msg, replies) = try {
          frame.readByte() match {
            case EventClient.HELLO => (0, "", Nil)
            case EventClient.ZOOKEEPER_INFO =>
              val clientHost = EventMessage.readString(frame)
              frame.readInt()
              (0, "", Seq(ReplyMessage.zooKeeper(topology(if (frame.readBoolean()) clientHost else host))))
            case EventClient.REQUEST =>
              val siql = EventMessage.readString(frame)
              frame.readInt() // payload type
              frame.readLong() // transaction id
              frame.readBoolean() // query flag
              val length = frame.readInt()
              val payload = if (length < 0) null else new Array[Byte](length)
              if (payload != null) frame.readFully(payload)
              answer(siql, payload)
          }
        } catch {
          case e: Exception => (-1, String.valueOf(e.getMessage), Nil)
        }
        val status = new ByteArrayOutputStream()
        val s = new DataOutputStream(status)
        s.writeInt(code)
        EventMessage.writeString(s, msg)
        EventClient.writeFrame(out, status.toByteArray)
        replies.foreach { r =>
          val bytes = new ByteArrayOutputStream()
          r.writeTo(new DataOutputStream(bytes))
          EventClient.writeFrame(out, bytes.toByteArray)
        }
        EventClient.writeFrame(out, Array[Byte](EventClient.END.toByte))
        out.flush()
      }
    } catch {
      case _: IOException => // the client went away
    } finally {
      socket.close()
      connections.synchronized(connections -= socket)
    }
  }

  private val RequestText = """(?s)\{(\w+):(.*)\}""".r

  private def answer(siql: String, payload: Array[Byte]): (Int, String, Seq[ReplyMessage]) =
    synchronized {
      if (siql.startsWith("SELECT ")) return query(siql)
      val RequestText(kind, arg) = siql
      def args(n: Int) = arg.split(",", n).map(_.trim)
      kind match {
        case "createDatabase" =>
          if (databases.contains(arg)) throw new EventException(s"database $arg already exists")
          val path = new File(dataDir, arg)
          path.mkdirs()
          databases(arg) = Database(nextID(), path.getPath, mutable.LinkedHashMap())
          sql.createStatement().execute(s"""CREATE SCHEMA "$arg"""")
          shardRegistry.foreach(_.addDatabase(path.getPath, arg))
          changed()
        case "dropDatabase" =>
          val db = database(arg)
          db.tables.keys.foreach(t => sql.createStatement().execute(s"DROP TABLE ${sqlName(arg, t)}"))
          sql.createStatement().execute(s"""DROP SCHEMA "$arg" RESTRICT""")
          databases -= arg
          zkDelete(ShardRegistry.ROOT_PATH + "/" + ShardRegistry.DATABASES_PATH, arg)
          changed()
        case "listTables" => (0, "", Seq(ReplyMessage.data(database(arg).tables.keys.mkString("\n").getBytes("UTF-8"))))
        case "createTable" =>
          val Array(dbName, spec) = args(2)
          val db = database(dbName)
          val parsed = CatalogParsers(spec)
          if (db.tables.contains(parsed.tableName)) {
            throw new EventException(s"table ${parsed.tableName} already exists in $dbName")
          }
          val id = nextID()
          val table = CatalogParsers(EventContext.tableSpec(parsed, parsed.indexes, id,
            parsed.tableName, id, schemaVersion + 1))
          sql.createStatement().execute(s"CREATE TABLE ${sqlName(dbName, table.tableName)} (" +
            table.schema.fields.map(f => s""""${f.name}" ${sqlType(f.dataType)}""").mkString(", ") +
            ", SHARD INTEGER, SEQ BIGINT GENERATED ALWAYS AS IDENTITY)")
          db.tables(table.tableName) = table
          shardRegistry.foreach { r =>
            r.addTableGroup(dbName, id.toString)
            r.addTotalNodes(dbName, id.toString, 1) // replicas per shard: this daemon
            (0 until numShards).foreach { shard =>
              r.addShard(dbName, id.toString, shard)
              r.addShardReplica(dbName, id.toString, Array(nodeID))
            }
          }
          // the table's own nodes, which the roller reads: its table group and one node per shard
          zkDatabasePath(dbName).foreach { p =>
            val node = curator.get.createFullPathWithMode(p + "/tables", CreateMode.PERSISTENT,
              table.tableName, table.tableName)
            curator.get.createFullPathWithMode(node, CreateMode.PERSISTENT, "tablegroup", id.toString)
            (0 until numShards).foreach(shard => curator.get.createFullPathWithMode(
              node + "/tableshards", CreateMode.PERSISTENT, f"tableshard$shard%03d", ""))
          }
          changed()
        case "dropTable" =>
          val Array(dbName, tableName) = args(2)
          table(dbName, tableName)
          sql.createStatement().execute(s"DROP TABLE ${sqlName(dbName, tableName)}")
          val dropped = database(dbName).tables.remove(tableName).get
          zkDatabasePath(dbName).foreach { p =>
            zkDelete(p + "/" + ShardRegistry.TABLEGROUPS_PATH, dropped.tableGroupID.toString)
            zkDelete(p + "/tables", tableName)
          }
          changed()
        case "describeTable" =>
          val found = databases.values.flatMap(_.tables.get(arg))
          if (found.isEmpty) throw new EventException(s"table $arg does not exist")
          val t = found.head
          val spec = EventContext.tableSpec(t, t.indexes, t.tableID, t.tableGroupName, t.tableGroupID,
            t.getSchemaVersion)
          (0, "", Seq(ReplyMessage.data(spec.getBytes("UTF-8"))))
        case "insert" =>
          val Array(dbName, tableName) = args(2)
          insert(dbName, table(dbName, tableName), payload)
          (0, "", Nil)
        case "startRollerIteration" | "endRollerIteration" =>
          val Array(dbName, tableName, shard) = args(3)
          table(dbName, tableName)
          val key = (dbName, tableName, shard.toInt)
          if (kind == "endRollerIteration") {
            rollerIterations -= key
          } else if (!rollerIterations.add(key)) {
            throw new EventException(s"a roller iteration of $tableName shard $shard is running")
          } else {
            recordGroomedTablets(dbName, tableName, shard.toInt)
          }
          (0, "", Nil)
        case _ => throw new EventException(s"unsupported request: $siql")
      }
    }

  /**
   * Runs the query text the project's GenerateSiQL writes (a SELECT over "db"."table") and answers
   * it as a schema stride (the stride types, comma-separated) and one data stride of all rows, in
   * the layout EventMutableRow reads: per column a null byte, then the little-endian value.
   */
  private def query(siql: String): (Int, String, Seq[ReplyMessage]) = {
    val rs = sql.createStatement().executeQuery(siql)
    val meta = rs.getMetaData
    val codes = (1 to meta.getColumnCount).map(i => meta.getColumnType(i) match {
      case java.sql.Types.SMALLINT => "I2"
      case java.sql.Types.INTEGER => "I4"
      case java.sql.Types.BIGINT => "I8"
      case java.sql.Types.REAL => "RE"
      case java.sql.Types.DOUBLE | java.sql.Types.FLOAT => "DO"
      case java.sql.Types.BOOLEAN => "BO"
      case java.sql.Types.DATE => "DA"
      case java.sql.Types.TIMESTAMP => "TS"
      case _ => "VS"
    })
    val stride = new ByteArrayOutputStream()
    def put(size: Int)(f: ByteBuffer => Unit): Unit = {
      val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
      f(b)
      stride.write(b.array)
    }
    while (rs.next()) {
      codes.zipWithIndex.foreach { case (code, c) =>
        val i = c + 1
        val isNull = rs.getObject(i) == null
        stride.write(if (isNull) 1 else 0)
        if (!isNull) code match {
          case "I2" => put(2)(_.putShort(rs.getShort(i)))
          case "I4" => put(4)(_.putInt(rs.getInt(i)))
          case "I8" => put(8)(_.putLong(rs.getLong(i)))
          case "RE" => put(4)(_.putFloat(rs.getFloat(i)))
          case "DO" => put(8)(_.putDouble(rs.getDouble(i)))
          case "BO" => stride.write(if (rs.getBoolean(i)) 1 else 0)
          case "DA" => put(4)(_.putInt(DateTimeUtils.fromJavaDate(rs.getDate(i))))
          case "TS" => put(8)(_.putLong(DateTimeUtils.fromJavaTimestamp(rs.getTimestamp(i))))
          case _ =>
            val bytes = rs.getString(i).getBytes("UTF-8")
            put(4)(_.putInt(bytes.length))
            stride.write(bytes)
        }
      }
    }
    rs.close()
    val data = if (stride.size == 0) Nil else Seq(ReplyMessage.data(stride.toByteArray))
    (0, "", ReplyMessage.schema(codes.mkString(",").getBytes("UTF-8")) +: data)
  }

  private def nextID(): Long = { lastID += 1; lastID }

  private def zkDatabasePath(dbName: String): Option[String] = curator.flatMap { c =>
    val parent = ShardRegistry.ROOT_PATH + "/" + ShardRegistry.DATABASES_PATH
    new ZkUtil().getSequentialChild(c, parent, dbName).map(parent + "/" + _)
  }

  private val GroomedFile = """s(\d+)\.t(\d+)\.parquet""".r

  /**
   * The groomer's bookkeeping, done when a roller iteration starts: the highest tablet id of the
   * shard's groomed files under <shared path>/data/<table>/groomed goes to the table shard's
   * lasttabletid node.
   */
  private def recordGroomedTablets(dbName: String, tableName: String, shard: Int): Unit =
    zkDatabasePath(dbName).foreach { p =>
      val groomed = new File(database(dbName).sharedPath, s"data/$tableName/groomed")
      val ids = Option(groomed.list).getOrElse(Array[String]()).collect {
        case GroomedFile(s, t) if s.toInt == shard => t.toLong
      }
      val node = f"$p/tables/$tableName/tableshards/tableshard$shard%03d"
      if (ids.nonEmpty && curator.get.hasNode(node + "/lasttabletid")) {
        curator.get.setData(node + "/lasttabletid", ids.max.toString)
      } else if (ids.nonEmpty) {
        curator.get.createFullPathWithMode(node, CreateMode.PERSISTENT, "lasttabletid", ids.max.toString)
      }
    }

  /** Deletes the child of parent whose data is name, with its subtree. */
  private def zkDelete(parent: String, name: String): Unit = curator.foreach { c =>
    new ZkUtil().getSequentialChild(c, parent, name).foreach(child => c.deleteRecursively(parent + "/" + child))
  }

  private def changed(): (Int, String, Seq[ReplyMessage]) = {
    schemaVersion += 1
    (0, "", Nil)
  }

  private def database(name: String): Database =
    databases.getOrElse(name, throw new EventException(s"database $name does not exist"))

  private def table(dbName: String, tableName: String): ResolvedTableSchema =
    database(dbName).tables.getOrElse(tableName,
      throw new EventException(s"table $tableName does not exist in $dbName"))

  private def sqlName(dbName: String, tableName: String): String = s""""$dbName"."$tableName""""

  private def sqlType(dt: DataType): String = dt match {
    case ByteType | ShortType => "SMALLINT"
    case IntegerType => "INTEGER"
    case LongType => "BIGINT"
    case FloatType => "REAL"
    case DoubleType => "DOUBLE"
    case BooleanType => "BOOLEAN"
    case DateType => "DATE"
    case TimestampType => "TIMESTAMP"
    case _ => "VARCHAR(32672)" // strings, and arrays and maps as text
  }

  private def topology(daemonHost: String): ClientZooKeeperInfo = synchronized {
    val node = new ZKNodeMsg(nodeID, daemonHost, port, dataDir.getPath, true)
    val dbs = databases.map { case (name, db) =>
      val groups = db.tables.values.map { t =>
        val shards = (0 until numShards).map(s => new ZKShardMsg(s, nodeID, Seq(Integer.valueOf(nodeID)).asJava))
        new ZKTableGroupMsg(t.tableGroupName, t.tableGroupID.toInt, shards.asJava)
      }
      new ZKDataBaseMsg(name, db.id, db.sharedPath, groups.toSeq.asJava)
    }
    // with ZooKeeper, every daemon registered there, as the engine answers
    val nodes = registeredDaemons.map(d => if (d.toBuilder.getNodeID == nodeID) node else d)
    new ClientZooKeeperInfo(schemaVersion, (if (nodes.isEmpty) Seq(node) else nodes).asJava, dbs.toSeq.asJava)
  }

  /** Reads the rows of an INGEST_TRANSCAN payload (EventContext.InternalRowSerializer) and stores them. */
  private def insert(dbName: String, table: ResolvedTableSchema, payload: Array[Byte]): Unit = {
    val serializer = EventContext.InternalRowSerializer(table)
    val bb = ByteBuffer.wrap(payload).order(ByteOrder.nativeOrder)
    val end = bb.getLong(0) + 8
    val fields = table.schema.fields
    def slotSize(dt: DataType, nullable: Boolean) =
      serializer.getWidthAlignmentForType(dt)._1 + (if (nullable) 1 else 0)

    def readSlot(at: Int, dt: DataType, nullable: Boolean): Any = {
      val width = serializer.getWidthAlignmentForType(dt)._1
      val group = dt.isInstanceOf[ArrayType] || dt.isInstanceOf[MapType]
      val valueAt = if (group && nullable) at + 1 else at
      if (nullable && bb.get(if (group) at else at + width) != 0) {
        null
      } else dt match {
        case ByteType => bb.get(valueAt)
        case BooleanType => bb.get(valueAt) != 0
        case ShortType => bb.getShort(valueAt)
        case IntegerType => bb.getInt(valueAt)
        case LongType => bb.getLong(valueAt)
        case FloatType => bb.getFloat(valueAt)
        case DoubleType => bb.getDouble(valueAt)
        case DateType => DateTimeUtils.toJavaDate(bb.getInt(valueAt))
        case TimestampType => DateTimeUtils.toJavaTimestamp(bb.getLong(valueAt))
        case _ =>
          val pos = (end + bb.getLong(valueAt)).toInt
          val n = bb.getInt(pos)
          dt match {
            case StringType => new String(payload, pos + 4, n, "UTF-8")
            case ArrayType(e, containsNull) =>
              (0 until n).map(i => readSlot(pos + 4 + i * slotSize(e, containsNull), e, containsNull))
            case MapType(k, v, containsNull) =>
              val pairSize = slotSize(k, false) + slotSize(v, containsNull)
              (0 until n).map(i => readSlot(pos + 4 + i * pairSize, k, false) ->
                readSlot(pos + 4 + i * pairSize + slotSize(k, false), v, containsNull)).toMap
          }
      }
    }

    val insert = sql.prepareStatement(s"INSERT INTO ${sqlName(dbName, table.tableName)} VALUES (" +
      Seq.fill(fields.length + 1)("?").mkString(", ") + ", DEFAULT)")
    var rowAt = serializer.fixVarHeaderSize()
    (0 until bb.getInt(20)).foreach { _ =>
      fields.indices.foreach { i =>
        val value = readSlot(rowAt, fields(i).dataType, fields(i).nullable) match {
          case v @ (_: Seq[_] | _: Map[_, _]) => v.toString
          case v: java.lang.Byte => Short.box(v.shortValue)
          case v => v
        }
        if (value == null) insert.setNull(i + 1, insert.getParameterMetaData.getParameterType(i + 1))
        else insert.setObject(i + 1, value)
        rowAt += slotSize(fields(i).dataType, fields(i).nullable)
      }
      insert.setInt(fields.length + 1, TableSchema.shardOf(bb.getInt(rowAt), numShards))
      rowAt += 4
      insert.addBatch()
    }
    insert.executeBatch()
  }
}
