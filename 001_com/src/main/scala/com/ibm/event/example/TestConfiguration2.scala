package com.ibm.event.example

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

/*
 * sample object shows the use of config options programmatically
 */
object TestConfiguration2 {

  def main(args: Array[String]): Unit = {

    val dbName = "KillrWeather"
    val tableName = "raw_weather_data"

    // programmatically set user credential configs
    ConfigurationReader.setEventUser("admin")
    ConfigurationReader.setEventPassword("password")
    // the engine endpoints, e.g. "host1:1101,host2:1101,host3:1101", from the first argument, else
    // the ones the configuration holds
    args.headOption.foreach(ConfigurationReader.setConnectionEndpoints)

    try {
      val context: EventContext = EventContext.getEventContext(dbName)
      EventContext.openDatabase(dbName)
      val table = EventContext.getTable(dbName, tableName)

      var avg: Long = 0L
      val iteration = 10

      // insert 10000 events

      (1 to iteration) foreach { i =>
        // generate batch of 1000 rows
        val rowBatch = DataGenerator.generateRows(table.schema, 1000).toIndexedSeq
        val start = System.currentTimeMillis
        val future = context.batchInsertAsync(table, rowBatch)
        Await.result(future, Duration.Inf)
        avg += System.currentTimeMillis - start
      }
      val time: Double = avg / (1000.0 * iteration)
      println(s"batch insert complete in $time seconds")
    }
    catch {
      case t: Throwable =>
        t.printStackTrace()
    }
  }
}
