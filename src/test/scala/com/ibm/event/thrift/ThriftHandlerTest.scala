/*
 * Runs ThriftHandler.main in a separate JVM against an EngineStandIn, a ZooKeeper and a
 * SecurityService, all on local ports, then queries it over Hive JDBC as a logged-in user. The
 * test checks that rows inserted through EventContext are served and that a table created later
 * shows up. It also checks that a dropped table leaves the metadata. Because the server takes time
 * to start and to notice catalog changes, queries and the listing are retried until a deadline.
 */
package com.ibm.event.thrift

import java.io.File
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.nio.file.Files
import java.sql.{Connection, DriverManager, SQLException}

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.coordination.TestZooKeeper
import com.ibm.event.oltp.EventContext
import com.ibm.event.stubs.EngineStandIn
import stubs.SecurityService

@RunWith(classOf[JUnitRunner])
class ThriftHandlerTest extends FlatSpec with Matchers {

  private val schema = StructType(Seq(StructField("id", LongType, nullable = false),
    StructField("name", StringType, nullable = true)))

  /** Runs the statement until it answers or the time is up; gives its rows as (id, name). */
  private def rows(url: String, query: String, seconds: Int): Seq[(Long, String)] = {
    // The deadline comes from seconds; each SQLException before it sleeps one second and recurses
    // with the time left, so a 180 second call keeps retrying for about three minutes. After the
    // deadline, and for any other exception, the error propagates.
    val end = System.currentTimeMillis() + seconds * 1000L
    var con: Connection = null
    try {
      con = DriverManager.getConnection(url, "admin", "password")
      val res = con.createStatement().executeQuery(query)
      var out = Seq.empty[(Long, String)]
      while (res.next()) out :+= ((res.getLong(1), res.getString(2)))
      out
    } catch {
      case e: SQLException if System.currentTimeMillis() < end =>
        Thread.sleep(1000)
        rows(url, query, ((end - System.currentTimeMillis()) / 1000).toInt)
    } finally {
      // Closes this attempt's connection after any nested retry has returned; each retry closes
      // its own.
      if (con != null) con.close()
    }
  }

  "ThriftHandler.main" should "serve the engine's tables to a logged-in JDBC user and add new ones" in {
    val dir = Files.createTempDirectory("thrifthandler").toFile
    val zooKeeper = new TestZooKeeper
    val zk = zooKeeper.ensemble
    // The engine is started with this ZooKeeper, whose ensemble also goes to the server as -z.
    val engine = new EngineStandIn(requestedPort = 0, zooKeeper = Some(zk)).start()
    ConfigurationReader.setConnectionEndpoints(s"127.0.0.1:${engine.port}")
    val security = SecurityService.start(0, Map("admin" -> "password"))
    var server: Process = null
    try {
      val ctx = EventContext.createDatabase("thriftdb")
      ctx.createTable(TableSchema("Sensor", schema, Seq("id"), Seq("id"))) shouldBe empty
      Await.result(ctx.batchInsertAsync(ctx.getTable("Sensor"), Seq(Row(1L, "a"), Row(2L, "b")).toIndexedSeq),
        1.minute).failed() shouldBe false

      // Binding port 0 and closing the socket only picks a port that was free a moment ago for
      // -thriftport; nothing holds it.
      val socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))
      val port = socket.getLocalPort
      socket.close()
      // the server runs as a user starts it: its own JVM, over this classpath
      val opens = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.filter(_.startsWith("--add-opens"))
      val command = Seq(new File(System.getProperty("java.home"), "bin/java").getPath) ++ opens ++ Seq(
        "-Devent.security.hostname=127.0.0.1", s"-Devent.security.port=${security.getAddress.getPort}",
        "-Dspark.driver.bindAddress=127.0.0.1", "-Dspark.driver.host=127.0.0.1", "-Dspark.ui.enabled=false",
        "-cp", System.getProperty("java.class.path"), "com.ibm.event.thrift.ThriftHandler",
        "-c", s"127.0.0.1:${engine.port}", "-z", zk, "-thriftip", "127.0.0.1", "-thriftport", port.toString,
        "-t", "1000", "-logdir", dir.getPath)
      // Output and errors both go to server.out in the temporary directory, so nothing has to read
      // the child's pipes.
      val builder = new ProcessBuilder(command.asJava).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "server.out"))
      // MASTER is set only in the child's environment.
      builder.environment().put("MASTER", "local[2]")
      server = builder.start()

      val url = s"jdbc:hive2://127.0.0.1:$port/default"
      // The long wait covers the child JVM's start-up before the first query can succeed.
      rows(url, "select * from Sensor order by id", 180) shouldBe Seq((1L, "a"), (2L, "b"))
      ctx.createTable(TableSchema("Added", schema, Seq("id"), Seq("id"))) shouldBe empty
      Await.result(ctx.batchInsertAsync(ctx.getTable("Added"), IndexedSeq(Row(3L, "c"))), 1.minute).failed() shouldBe false
      rows(url, "select * from Added", 30) shouldBe Seq((3L, "c"))
      ctx.dropTable("Sensor") shouldBe empty
      // A def, so each check opens a new connection and asks again.
      def listed: Boolean = {
        val con = DriverManager.getConnection(url, "admin", "password")
        try con.getMetaData.getTables(null, null, "Sensor", null).next() finally con.close()
      }
      val end = System.currentTimeMillis() + 30000
      // Polls once a second for up to 30 seconds until Sensor is no longer listed; the assertion
      // below fails if it still is.
      while (listed && System.currentTimeMillis() < end) Thread.sleep(1000)
      listed shouldBe false
    } finally {
      // waitFor makes sure the child has exited before the engine and ZooKeeper are stopped.
      if (server != null) { server.destroy(); server.waitFor() }
      security.stop(0)
      EventContext.cleanUp()
      engine.stop()
      zooKeeper.stop()
    }
  }
}
