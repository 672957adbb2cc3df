/*
 * Fills two existing tables with batches of random rows, creates a new table between the two
 * fills, then reads the second table through Spark SQL and unloads both tables. Random rows come
 * from generateRow, which picks a value for each schema field by its data type, and from
 * getRandomLongValue, which picks a value by field name using fieldRanges. The shared state is the
 * time-seeded rand and the mutable nextKey, which keeps counting across batches and across both
 * tables. main must obtain an EventContext before calling getTable or createTable, and it opens
 * the EventSession only after all inserts.
 */
package com.ibm.event.example

import java.nio.charset.Charset

import scala.util.Random
import scala.concurrent.Await
import scala.concurrent.duration._

import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SparkSession}

import com.ibm.event.catalog._
import com.ibm.event.oltp.EventContext

object schemaChange_createTable {

  private val rand = Random
  // Seeding from the clock makes each run produce different data.
  rand.setSeed(System.currentTimeMillis())

  /**
   * If every batch succeeds, numBatches times numRowsPerBatch gives 2 × 100 = 200 rows per table;
   * numRowsInner bounds "type" values to 0..99.
   */
  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  /**
   * Each pair is (low, high) with high excluded: the value is low + nextInt(high − low), so "uri"
   * yields 20..50 and "amount" yields 0..300. high must exceed low, or nextInt throws.
   */
  private val fieldRanges = Map(
    "Other"           -> (0, 10000),
    "description"     -> (0, 100000),
    "uri"             -> (20, 51),
    "amount"          -> (0, 301),
    "target_id"       -> (1000, 1750),
    "actor_id"        -> (6000, 9000),
    "aggregator_id"   -> (0, 1000000))

  /**
   * "created_at" gives the current time in milliseconds and ranged names stay in their range; for
   * example, target_id is nextInt(750) + 1000, giving 1000..1749. Any other name gets an
   * unrestricted Int, which can be negative.
   */
  private def getRandomLongValue(field: String) = field match {
    case "created_at" => System.currentTimeMillis()
    case "type"       => rand.nextInt(numRowsInner)
    case f => {
      val range = fieldRanges.get(f)
      if (range.isDefined) rand.nextInt(range.get._2 - range.get._1) + range.get._1
      else rand.nextInt()
    }
  }

  /**
   * Starts at 0, the low bound of "description", and is never reset. If both tables have a
   * LongType "id", the first table gets ids 0..199 and the second continues from 200.
   */
  private var nextKey: Long = fieldRanges("description")._1
  /**
   * Values follow the schema's field order, and a field type not matched below throws.
   */
  private def generateRow(schema: StructType): Row =
    Row.fromSeq(schema.fields.map { field =>
      field.dataType match {
        case IntegerType =>
          // For an integer "created_at" column, the millisecond clock keeps only its low 32 bits.
          getRandomLongValue(field.name).toInt
        case LongType => {
          // Only a LongType "id" gets sequential keys; an IntegerType "id" falls through to a
          // random Int.
          if (field.name == "id") {
            val k = nextKey
            nextKey = nextKey + 1
            k
          }
          else
            getRandomLongValue(field.name)
        }
        case DoubleType =>
          rand.nextDouble()
        case FloatType =>
          rand.nextFloat()
        case ByteType =>
          rand.nextInt().toByte
        case ShortType =>
          rand.nextInt().toShort
        case StringType =>
          // The length is 0..9 characters, so empty strings occur.
          new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("UTF-8")))
        case BooleanType =>
          // nullable boolean field will have null values occasionally
          if (field.nullable && rand.nextInt() % 5 == 0) null else rand.nextBoolean()
        case _ => throw new Exception("不能为类型产生随机数: " + field)
      }
    })

  /**
   * Mapping over a Range is strict, so all 100 rows are built before the iterator is returned.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {

    val tenantID = "demo_tenant"

    // 环境准备
    var eventContext: EventContext = null

    println("通过Context API删除新表")
    eventContext = EventContext.getEventContext(tenantID)

    // 向已有表插入行
    println("创建完全相同的表，表名为Change_test1")
    var eventTableTest = eventContext.getTable("Change_test1")
    var nSuccessfulBatches = 0
    // Each batch is awaited with no timeout before the next one starts, and a failed batch is
    // reported but not counted.
    for (i <- 1 to numBatches) {
      val rows = getRowGeneratorIterator(eventTableTest.schema)
      val insertResults = eventContext.batchInsertAsync(eventTableTest, rows.toIndexedSeq)
      val batchResult = Await.result(insertResults, Duration.Inf)
      if (batchResult.failed) {
        println(s"没能插入行批次 #$i: $batchResult")
      }
      else {
        println(s"批次 #$i: 行成功插入")
        nSuccessfulBatches += 1
      }
    }
    // Counts whole batches only, so two successes give 200.
    val nRows = nSuccessfulBatches * numRowsPerBatch
    println(s"成功向表'Change_test1'插入了 $nRows 行")
    // wait 5 seconds after the inserts
    Thread.sleep(5000)

    // 创建新表
    println("reset eventContext")
    eventContext = EventContext.getEventContext(tenantID)
    println("通过Context API更新表结构")
    // The primary key includes the sharding column etl_batch_id.
    val addColumnsSchema = TableSchema("新表",
      StructType(Array(
        StructField(name = "id", dataType = IntegerType, nullable = false),
        StructField(name = "timestamp", dataType = StringType, nullable = false),
        StructField(name = "scope", dataType = BooleanType, nullable = false),
        StructField(name = "Date", dataType = IntegerType, nullable = false),
        StructField(name = "etl_created_at", dataType = LongType, nullable = false),
        StructField(name = "etl_batch_id", dataType = LongType, nullable = false)
      )),
      shardingColumns = Seq("etl_batch_id"),
      pkColumns = Seq("etl_batch_id", "id", "etl_created_at")
    )
    println(addColumnsSchema)
    // createTable returns an Option: Some carries an error and None means the table was created.
    val containerAlterResp = eventContext.createTable(addColumnsSchema)
    if(containerAlterResp.isDefined) {
      println(s"表 '${addColumnsSchema.tableName}' 创建失败: ${containerAlterResp.get}")
    }
    else {
      println(s"新表 '${addColumnsSchema.tableName}' 创建成功")
    }

    Thread.sleep(10000)

    // 向另一张表插入行
    println("创建相似的表，表名为Change_test2")
    eventTableTest = eventContext.getTable("Change_test2")
    // The counter is reset so this table's total excludes the first table's batches.
    nSuccessfulBatches = 0
    for (i <- 1 to numBatches) {
      val rows = getRowGeneratorIterator(eventTableTest.schema)
      val insertResults = eventContext.batchInsertAsync(eventTableTest, rows.toIndexedSeq)
      val batchResult = Await.result(insertResults, Duration.Inf)
      if (batchResult.failed) {
        println(s"没能插入行批次 #$i: $batchResult")
      }
      else {
        println(s"批次 #$i: 行成功插入")
        nSuccessfulBatches += 1
      }
    }
    val nRows_ = nSuccessfulBatches * numRowsPerBatch
    println(s"成功向表'Change_test2'插入了 $nRows_ 行数据")
    // wait 5 seconds after the inserts
    Thread.sleep(5000)

    // Query table
    println("query状态 1")

    Thread.sleep(10000)

    try {
      val eventSession: EventSession = {
        // The master comes from SPARK_MASTER when it is set, otherwise local[2]; getOrCreate
        // reuses an existing session.
        val sc =
        SparkSession.builder()
          .master(Option(System.getenv("SPARK_MASTER")).getOrElse("local[2]"))
          .appName("SchemaEvolutionWithTableAPI")
          .getOrCreate()
          .sparkContext
        new EventSession(sc, tenantID)
      }
      eventSession.openDatabase()
      eventSession.setQueryReadOption("QUERY")

      // 加载表到dataframe
      val dataFrameTest2 = eventSession.loadEventTable("Change_test2")
      // The view has the same name as the table, so the SQL below can refer to it.
      dataFrameTest2.createOrReplaceTempView("Change_test2")
      // 在测试表上运行查询并打印输出前10行
      println("从表中查询前10行")
      val maxRows = 200
      val exampleQuery2 = "SELECT N_NATIONKEY, N_NAME, N_REGIONKEY" +
        " FROM Change_test2 ORDER BY N_NATIONKEY"
      val rows2 = eventSession.sql(exampleQuery2)
      println(rows2.show(10))
      // collect brings every result row to the driver, and only the first column is printed.
      for (row <- rows2.collect()) {
        println(s"行: ${row(0)}")
      }

      // 卸载表
      println("卸载表Change_test1")
      eventSession.sql("UNLOAD HYBRID TABLE Change_test1")
      println("卸载表Change_test2")
      eventSession.sql("UNLOAD HYBRID TABLE Change_test2")
    }
    catch {
      // Any exception exits with status 1, so cleanUp below does not run.
      case e: Exception => {
        println("SQL Exception:")
        println(e.getMessage)
        println(e.getStackTrace)
        sys.exit(1)
      }
    }

    // sleep for 5 seconds before cleaning up
    Thread.sleep(5000)

    EventContext.cleanUp()

    Thread.sleep(5000)

    println("\n结束例子SchemaChangeExample")
  }

}
