/*
 * Exercises EventSessionSchemaCache against a database whose name ends in the current time in
 * milliseconds. Four loops create tables numbered 0 to 7, look a schema up in the cache after each
 * creation and print the cache contents. The second and fourth loops sleep for CacheRefreshLimit
 * before the lookup. Between the two halves, the database is dropped, EventContext.cleanUp runs
 * and the program waits for console input. It then recreates a database with the same name.
 * Strings are unpacked the same way as in CsvQueryApp, with different masks and keys.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.types._
import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.EventContext

object EventCatalogDemo {

  // per-position masks of the encoded string table
  private[this] val masks = Array(62, 64, 121, 54, 96, 40, 104)

  private[this] val strings: Array[String] = {
    val out = new Array[String](22)
    val next = unpack("", 2, 122, out, 0)
    unpack("", 41, 9, out, next)
    out
  }

  private[this] def decode(chunk: String, key: Int): String = {
    val chars = chunk.toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ key ^ masks(i % 7)).toChar
    new String(chars).intern
  }

  // each entry after the first is preceded by a char holding its length
  private[this] def unpack(encoded: String, firstLength: Int, key: Int, out: Array[String], start: Int): Int = {
    var index = start
    var pos = 0
    var length = firstLength
    var done = false
    while (!done) {
      out(index) = decode(encoded.substring(pos, pos + length), key)
      index += 1
      pos += length
      if (pos < encoded.length) {
        length = encoded.charAt(pos)
        pos += 1
      } else done = true
    }
    index
  }

  def run(args: Array[String]) {

    val d0 = StringContext(strings(15), "").s(System.currentTimeMillis())
    val ec0 = EventContext.createDatabase(d0)
    println(StringContext(strings(4), strings(19)).s(d0))
    val s0 = StructType(Seq(
      StructField(strings(10), LongType, false),
      StructField(strings(7), IntegerType, false),
      StructField(strings(0), FloatType, false),
      StructField(strings(2), DoubleType, false),
      StructField(strings(11), StringType, false)))

    // The primary key and the first shard column are the same entry, and the shard key adds one
    // more column.
    val pk0 = Seq(strings(1))
    val shard0 = Seq(strings(1), strings(3))
    var a = 0
    // t0 is fixed while a is still 0, so every lookup in the second loop uses this one name rather
    // than the table just created.
    val t0 = strings(8) + a
    while (a < 2) {
      val ts0 = TableSchema(strings(13) + a, s0, pk0, shard0)
      ec0.createTable(ts0)
      a += 1
      // a has already been incremented, but the lookup uses ts0.tableName, so it asks for the
      // table created in this iteration.
      EventSessionSchemaCache.getTableSchema(d0, ts0.tableName)
      println(strings(17))
      println(EventSessionSchemaCache.toString)
    }
    while (a < 4) {
      ec0.createTable(TableSchema(strings(13) + a, s0, pk0, shard0))
      a += 1
      Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit)
      EventSessionSchemaCache.getTableSchema(d0, t0)
      println(strings(5))
      println(EventSessionSchemaCache.toString)
    }

    EventContext.dropDatabase(d0)
    println(StringContext(strings(18), strings(12)).s(d0))
    EventContext.cleanUp()
    // Blocks until a byte or end of input arrives on standard input, pausing between the drop and
    // the recreation of the database.
    System.in.read()
    println(strings(20))
    val ec1 = EventContext.createDatabase(d0)
    println(StringContext(strings(9), strings(12)).s(d0))
    // a is 4 here, so every lookup in the fourth loop targets table 4, the first one created by
    // the third loop.
    val t1 = strings(13) + a
    while (a < 6) {
      val ts0 = TableSchema(strings(13) + a, s0, pk0, shard0)
      ec1.createTable(ts0)
      a += 1
      EventSessionSchemaCache.getTableSchema(d0, ts0.tableName)
      println(strings(14))
      println(EventSessionSchemaCache.toString)
    }
    while (a < 8) {
      ec1.createTable(TableSchema(strings(13) + a, s0, pk0, shard0))
      a += 1
      println(strings(16))
      println(EventSessionSchemaCache.toString)
      // The cache is printed both before the sleep and after the lookup, so each iteration shows
      // its contents on both sides of the refresh interval.
      Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit)
      EventSessionSchemaCache.getTableSchema(d0, t1)
      println(strings(21))
      println(EventSessionSchemaCache.toString)
    }

    EventContext.dropDatabase(d0)
    println(StringContext(strings(6), strings(12)).s(d0))
    EventContext.cleanUp()
  }
}
