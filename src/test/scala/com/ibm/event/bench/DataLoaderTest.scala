/*
 * Runs DataLoader.runBenchmark against the fixture's engine and checks the rows it stores. The
 * first test loads two .csv files, skips notes.txt, and passes 2 and 2 as the last two arguments;
 * it expects all five rows. The second test passes 1 and 1 and makes the first row too long for
 * the engine, so that row's insert fails. It expects the other two rows to be stored within the
 * two-minute wait.
 */
package com.ibm.event.bench

import java.io.File
import java.nio.file.Files

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest._
import org.scalatest.junit.JUnitRunner

import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.{EngineStandInFixture, EventContext}

@RunWith(classOf[JUnitRunner])
class DataLoaderTest extends FlatSpec with Matchers with EngineStandInFixture {

  "DataLoader.runBenchmark" should "load every batch of the matching files of a directory" in {
    val context = EventContext.createDatabase("benchdb")
    val schema = StructType(Seq(StructField("id", IntegerType, nullable = false),
      StructField("name", StringType, nullable = true)))
    context.createTable(TableSchema("People", schema, Seq("id"), Seq("id"))) shouldBe None
    val dir = Files.createTempDirectory("bench").toFile
    Files.write(new File(dir, "a.csv").toPath, "1,ann\n2,bo\n3,cy\n".getBytes)
    Files.write(new File(dir, "b.csv").toPath, "4,di\n5,ed\n".getBytes)
    // notes.txt does not end with .csv, so its row x,y must not show up in the table.
    Files.write(new File(dir, "notes.txt").toPath, "x,y\n".getBytes)

    DataLoader.runBenchmark(context, "People", dir.getPath, ".csv", ',', 2, 2)

    // Rows are sorted by id first, because batches inserted in parallel may be stored in any
    // order.
    engine.storedRows("benchdb", "People").map(_._1).sortBy(_.head.asInstanceOf[Int]) shouldBe
      Seq(Seq(1, "ann"), Seq(2, "bo"), Seq(3, "cy"), Seq(4, "di"), Seq(5, "ed"))
  }

  it should "go on with the next batches when a batch insert fails" in {
    val context = EventContext.createDatabase("benchdb2")
    val schema = StructType(Seq(StructField("id", IntegerType, nullable = false),
      StructField("name", StringType, nullable = true)))
    context.createTable(TableSchema("Visitors", schema, Seq("id"), Seq("id"))) shouldBe None
    val dir = Files.createTempDirectory("bench").toFile
    // the first name is longer than the engine's widest string column, so its batch fails
    Files.write(new File(dir, "a.csv").toPath, s"1,${"x" * 40000}\n2,bo\n3,cy\n".getBytes)

    // one batch of one row at a time: the failed batch's slot has to come back
    Await.result(Future(DataLoader.runBenchmark(context, "Visitors", dir.getPath, ".csv", ',', 1, 1)),
      2.minutes)

    // Only row 1 is missing: its batch failed, and the load still stored the rows that followed.
    engine.storedRows("benchdb2", "Visitors").map(_._1).sortBy(_.head.asInstanceOf[Int]) shouldBe
      Seq(Seq(2, "bo"), Seq(3, "cy"))
  }
}
