/*
 * Starts EventHiveThriftServer2 inside this JVM on a Hive-enabled local SparkSession whose
 * warehouse and Derby metastore live in a temporary directory. The server is configured with
 * ThriftAuthenticator as the custom authentication class, backed by a SecurityService. A table is
 * then created and filled through the same SQLContext and read back over JDBC, and a wrong
 * password must be refused.
 */
package org.apache.spark.sql.hive.thriftserver.ibm.event

import java.net.ServerSocket
import java.nio.file.Files
import java.sql.{DriverManager, SQLException}

import org.apache.spark.sql.SparkSession
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

import com.ibm.event.thrift.ThriftAuthenticator
import stubs.SecurityService

@RunWith(classOf[JUnitRunner])
class EventHiveThriftServer2Test extends FlatSpec with Matchers {

  "EventHiveThriftServer2" should "serve a table over JDBC to users the authenticator logs in" in {
    val service = SecurityService.start(0, Map("admin" -> "password"))
    sys.props("event.security.hostname") = "127.0.0.1"
    sys.props("event.security.port") = service.getAddress.getPort.toString
    val dir = Files.createTempDirectory("thrift")
    /**
     * The UI is off, and both the warehouse and a Derby metastore created on demand sit in the
     * temporary directory, so each run starts empty.
     */
    val spark = SparkSession.builder().master("local[2]").appName("EventHiveThriftServer2Test")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.warehouse.dir", dir.resolve("warehouse").toString)
      .config("spark.hadoop.javax.jdo.option.ConnectionURL",
        "jdbc:derby:;databaseName=" + dir.resolve("metastore_db") + ";create=true")
      .enableHiveSupport().getOrCreate()
    /**
     * Opening port 0 and closing the socket only picks a free port number for the server.
     */
    val socket = new ServerSocket(0)
    val port = socket.getLocalPort.toString
    socket.close()
    // the settings ThriftHandler.main makes before it starts the server
    val sql = spark.sqlContext
    sql.setConf("hive.server2.thrift.port", port)
    sql.setConf("hive.server2.thrift.bind.host", "127.0.0.1")
    sql.setConf("hive.server2.authentication", "CUSTOM")
    // This one is set as a system property, not a SQL setting, and the finally removes it too.
    System.setProperty("hive.server2.custom.authentication.class", classOf[ThriftAuthenticator].getName)
    val server = EventHiveThriftServer2.startWithContext(sql)
    try {
      // after the start: a Hive session begun earlier on this thread would hold the server's settings
    sql.sql("CREATE TABLE default.tab1 (c1 INT, c2 INT, c3 BIGINT, c4 BIGINT, c5 DOUBLE)")
    // Only columns 1, 4 and 5 of these rows are checked below.
    sql.sql("INSERT INTO default.tab1 VALUES (1, 2, 3, 4, 5.5), (6, 7, 8, 9, 10.5)")
      val url = "jdbc:hive2://127.0.0.1:" + port + "/default"
      val con = DriverManager.getConnection(url, "admin", "password")
      val tables = con.getMetaData.getTables(null, "default", "tab1", null)
      // The metadata must list tab1 in the default schema before it is queried.
      tables.next() shouldBe true
      val res = con.createStatement().executeQuery("select * from default.tab1 order by c1")
      var rows = Seq.empty[(Int, Long, Double)]
      while (res.next()) rows :+= ((res.getInt(1), res.getLong(4), res.getDouble(5)))
      rows shouldBe Seq((1, 4L, 5.5), (6, 9L, 10.5))
      con.close()
      // A refused password makes getConnection throw SQLException.
      intercept[SQLException] { DriverManager.getConnection(url, "admin", "wrong") }
    } finally {
      // Stops the server before its SparkSession and the SecurityService it authenticates against.
      server.stop()
      spark.stop()
      service.stop(0)
      sys.props -= "event.security.hostname"
      sys.props -= "event.security.port"
      sys.props -= "hive.server2.custom.authentication.class"
    }
  }
}
