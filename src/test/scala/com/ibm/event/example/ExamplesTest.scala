/*
 * Runs the InsertTypesTest example end to end against the engine that EngineStandInFixture starts,
 * then checks through EventContext that the example dropped its TESTDB database.
 */
package com.ibm.event.example

import scala.util.Try

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

import com.ibm.event.oltp.{EngineStandInFixture, EventContext}

@RunWith(classOf[JUnitRunner])
class ExamplesTest extends FlatSpec with Matchers with EngineStandInFixture {

  "InsertTypesTest" should "read back through Spark the dates, timestamps and strings it inserted, then drop TESTDB" in {
    // getOrCreate returns the context the example left running, if there is one, and stops it; Try
    // keeps a failure here from hiding the example's own exception.
    try InsertTypesTest.main(Array())
    finally Try(SparkContext.getOrCreate(new SparkConf().setMaster("local").setAppName("stop"))).foreach(_.stop())
    EventContext.getNamesOfDatabases(10000).toSeq should not contain "TESTDB"
  }
}
