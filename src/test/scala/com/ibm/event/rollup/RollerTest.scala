package com.ibm.event.rollup

import java.io.{DataInputStream, EOFException, FileInputStream}
import java.nio.file.Files

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.{EventParquetFileReader, EventParquetFileWriter}
import org.apache.spark.sql.types._
import org.apache.zookeeper.CreateMode
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{BeforeAndAfterAll, FlatSpec, Matchers}

import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.coordination.{Curator, TestZooKeeper}
import com.ibm.event.oltp.EventContext
import com.ibm.event.stubs.EngineStandIn

@RunWith(classOf[JUnitRunner])
class RollerTest extends FlatSpec with Matchers with BeforeAndAfterAll {

  private val zooKeeper = new TestZooKeeper
  private val zk = zooKeeper.ensemble
  ConfigurationReader.setZkConnectionEndpoints(zk)
  private val engine = new EngineStandIn(requestedPort = 0).start()
  ConfigurationReader.setConnectionEndpoints(s"127.0.0.1:${engine.port}")
  private val curator = new Curator(zk)
  private val spark = SparkSession.builder().master("local[2]").appName("RollerTest").getOrCreate()

  override def afterAll(): Unit = {
    spark.stop()
    EventContext.cleanUp()
    engine.stop()
    curator.closeClient()
    zooKeeper.stop()
  }

  private val base = StructType(Seq(StructField("id", IntegerType, false),
    StructField("p", IntegerType, false), StructField("v", StringType, false)))
  private val groomedSchema = StructType(StructField(Roller.beginTimeField, LongType, false) +:
    StructField(Roller.prevTSNField, LongType, true) +: base.fields)

  private var tables = 0

  /** A table in the engine, its ZooKeeper nodes as the engine keeps them, and two groomed files. */
  private def newTable(partitioned: Boolean): (String, TableSchema, String) = {
    tables += 1
    val db = s"rollerdb$tables"
    EventContext.createDatabase(db).createTable(TableSchema("t", base, Seq("id"), Seq("id"))) shouldBe None
    val dbNode = s"/ngp/event/d/databases/$db"
    def node(path: String, data: String): Unit = {
      val i = path.lastIndexOf('/')
      if (!curator.hasNode(path)) curator.createFullPathWithMode(path.take(i), CreateMode.PERSISTENT, path.drop(i + 1), data)
    }
    node(dbNode, db)
    node("/ngp/event/d/servers", "")
    node(s"$dbNode/tablegroups/tablegroupt", "t")
    // shard 0 led by daemon 1, no replicas
    node(s"$dbNode/tablegroups/tablegroupt/shardleaders", "\u0000\u0000\u0000\u0001")
    node(s"$dbNode/tablegroups/tablegroupt/replicacount", "0")
    node(s"$dbNode/tables/t", "t")
    node(s"$dbNode/tables/t/tablegroup", "t")
    // the groomer's bookkeeping: the last tablet it wrote
    node(s"$dbNode/tables/t/tableshards/tableshard000/lasttabletid", "1")

    val dir = Files.createTempDirectory(db).toString
    val schema = TableSchema("t", groomedSchema, shardingColumns = Seq("id"), pkColumns = Seq("id"),
      partitionColumns = if (partitioned) Some(Seq("p")) else None)
    for (block <- 0 to 1) {
      val writer = new EventParquetFileWriter(
        new Path(s"$dir/groomed/s000000.t00000000000$block.parquet"), groomedSchema, new Configuration())
      // key 0 gets versions at 0, 2, 10, 12 and key 1 at 1, 11
      for (i <- 0 to 2) writer.writeRow(Row(block * 10L + i, null, i % 2, i % 2, s"v$block$i"))
      writer.close()
    }
    (db, schema, dir)
  }

  private def roller(db: String, schema: TableSchema, dir: String, needTimeTravel: Boolean, fww: Boolean) =
    new Roller(spark, db, schema, 0, s"$dir/groomed", s"$dir/current", s"$dir/filelist", 2,
      needTimeTravel, fww, false, null)

  private def zkValue(db: String, name: String): String =
    curator.getData(s"/ngp/event/d/databases/$db/tables/t/tableshards/tableshard000/$name")

  /** (file, rows in file order as (beginTime, prevRID, id)) of the rolled-up Parquet files. */
  private def rolledFiles(dir: String): Seq[(java.io.File, Seq[(Long, Option[Long], Int)])] = {
    def all(f: java.io.File): Seq[java.io.File] =
      if (f.isDirectory) f.listFiles.toSeq.flatMap(all) else Seq(f)
    all(new java.io.File(s"$dir/current")).filter(_.getName.endsWith(".parquet")).map { f =>
      val reader = new EventParquetFileReader(new Path(f.getPath), groomedSchema, new Configuration())
      val rows = Iterator.continually(reader.readInternalRow()).takeWhile(_ != null)
        .map(r => (r.getLong(0), if (r.isNullAt(1)) None else Some(r.getLong(1)), r.getInt(2))).toList
      reader.close()
      (f, rows)
    }
  }

  private def longs(f: java.io.File): Seq[Long] = {
    val in = new DataInputStream(new FileInputStream(f))
    val out = ArrayBuffer[Long]()
    try while (true) out += in.readLong() catch { case _: EOFException => in.close() }
    out
  }

  "Roller" should "copy the groomed rows in FWW, plain and partitioned, and keep its bookkeeping in ZooKeeper" in {
    for (partitioned <- Seq(false, true)) {
      val (db, schema, dir) = newTable(partitioned)
      val r = roller(db, schema, dir, needTimeTravel = false, fww = true)
      r.rollUp() shouldBe ((0, 0L))
      zkValue(db, "lastrollupsn") shouldBe "0"
      zkValue(db, "lastrolledtabletid") shouldBe "1"
      rolledFiles(dir).flatMap(_._2).map(_._1).sorted shouldBe Seq(0L, 1, 2, 10, 11, 12)
      if (partitioned) new java.io.File(s"$dir/current").list.sorted shouldBe Array("p=0", "p=1")
      // nothing new was groomed
      r.rollUp() shouldBe ((0, -1L))
      r.close()
    }
  }

  it should "keep the newest version of each key in LWW, in a bitmap or, with time travel, in end times" in {
    for ((needTimeTravel, partitioned) <- Seq((false, false), (true, true))) {
      val (db, schema, dir) = newTable(partitioned)
      roller(db, schema, dir, needTimeTravel, fww = false).rollUp() shouldBe ((0, 0L))
      val ends = rolledFiles(dir).flatMap { case (f, rows) =>
        val block = FileNameFormatter.extractBlockID(f.getName)
        // each version after the first points at the one before it
        for (o <- 1 until rows.size if rows(o)._3 == rows(o - 1)._3)
          rows(o)._2 shouldBe Some(TSNFormatter.encodeRollerTSN(block, o - 1))
        val marks = new java.io.File(f.getParent, f.getName.replace(".parquet",
          if (needTimeTravel) ".etfile" else ".bitmap"))
        val values = if (needTimeTravel) longs(marks)
          else longs(marks).flatMap(l => (63 to 0 by -1).map(b => (l >>> b) & 1L))
        rows.map(_._1).zip(values)
      }.toMap
      ends.size shouldBe 6
      if (needTimeTravel) {
        ends shouldBe Map(0L -> 2L, 2L -> 10L, 10L -> 12L, 12L -> Long.MaxValue, 1L -> 11L, 11L -> Long.MaxValue)
        new java.io.File(s"$dir/current").list.sorted shouldBe Array("p=0", "p=1")
      } else {
        ends.filter(_._2 == 1L).keySet shouldBe Set(11L, 12L)
      }
    }
  }
}
