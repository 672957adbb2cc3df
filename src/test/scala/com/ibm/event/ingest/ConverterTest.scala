/*
 * Drives Converter over small CSV files written to temporary directories. convert starts a read,
 * then keeps polling getNextConvertedBatches until isConversionFullyConsumed turns true,
 * collecting rows in order. The tests check the typed rows, the count and content of the
 * failed-rows and description files for bad lines, and the replacement of bytes that are not
 * UTF-8. They also check that a schema type the converter cannot handle is refused at
 * construction.
 */
package com.ibm.event.ingest

import java.io.File
import java.nio.file.Files

import scala.io.Source

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

@RunWith(classOf[JUnitRunner])
class ConverterTest extends FlatSpec with Matchers {

  private val schema = StructType(Seq(
    StructField("id", IntegerType, nullable = false),
    StructField("score", DoubleType, nullable = false),
    StructField("name", StringType, nullable = true)))

  /**
   * Polls cond every 50 ms and fails the test after 30 seconds, since batches and the failed-rows
   * files are only observed by polling.
   */
  private def waitFor(what: String)(cond: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 30000
    while (!cond) {
      if (System.currentTimeMillis > deadline) fail(s"timed out waiting for $what")
      Thread.sleep(50)
    }
  }

  /** Converts a file with these bytes, linesPerBatch lines a batch, and takes all its rows. */
  private def convert(bytes: Array[Byte], linesPerBatch: Int): (Converter, Seq[Row]) = {
    val dir = Files.createTempDirectory("converter").toFile
    val csv = new File(dir, "in.csv")
    Files.write(csv.toPath, bytes)

    val converter = new Converter(csv.getPath, dir.getPath, ',', linesPerBatch, schema)
    converter.startReadingInFile
    val rows = scala.collection.mutable.ArrayBuffer[Row]()
    waitFor("the whole file") {
      // The batches are drained before the condition is read, so the last batches are taken in the
      // same pass that sees the conversion consumed.
      rows ++= converter.getNextConvertedBatches(10).flatten
      converter.isConversionFullyConsumed
    }
    (converter, rows)
  }

  "Converter" should "read a csv file into typed rows and write bad lines to the failed-rows files" in {
    val (converter, rows) = convert("1,1.5,ann\nx,2.0,bob\n3,3.25,\n4,4.0\n".getBytes("UTF-8"), 2)

    rows should contain theSameElementsInOrderAs Seq(Row(1, 1.5, "ann"), Row(3, 3.25, null))
    converter.getFailedToReadRows shouldBe 2
    val failed = new File(converter.failedRowsFileName)
    waitFor("the failed-rows file")(failed.exists && Source.fromFile(failed).getLines.size == 2)
    Source.fromFile(failed).getLines.toList should contain theSameElementsAs List("2,x,2.0,bob", "4,4,4.0")
    waitFor("the description file")(Source.fromFile(converter.failedRowsDescFileName).mkString.
      contains("Expected IntegerType for field id but found x"))
  }

  it should "read on past bytes that are not UTF-8, replacing them" in {
    // In ISO-8859-1 the é is a single byte that is not valid UTF-8, so it comes back as the
    // replacement character U+FFFD and the next line still reads.
    val (_, rows) = convert("1,1.5,Jos\u00e9\n2,2.0,bob\n".getBytes("ISO-8859-1"), 1)
    rows shouldBe Seq(Row(1, 1.5, "Jos\ufffd"), Row(2, 2.0, "bob"))
  }

  it should "refuse a schema with a type it cannot convert" in {
    val dir = Files.createTempDirectory("converter").toFile
    val csv = new File(dir, "in.csv")
    Files.write(csv.toPath, "2020-01-01\n".getBytes("UTF-8"))
    // The refusal comes from the constructor itself, before startReadingInFile is ever called.
    an[UnsupportedDataTypeException] should be thrownBy
      new Converter(csv.getPath, dir.getPath, ',', 1, StructType(Seq(StructField("d", DateType))))
  }
}
