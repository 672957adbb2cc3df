package com.ibm.event.bench

import java.io.File
import java.nio.file.Files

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
    Files.write(new File(dir, "notes.txt").toPath, "x,y\n".getBytes)

    DataLoader.runBenchmark(context, "People", dir.getPath, ".csv", ',', 2, 2)

    engine.storedRows("benchdb", "People").map(_._1).sortBy(_.head.asInstanceOf[Int]) shouldBe
      Seq(Seq(1, "ann"), Seq(2, "bo"), Seq(3, "cy"), Seq(4, "di"), Seq(5, "ed"))
  }
}
