/*
 * Rolls up one shard of a table in rounds. Each round finds Parquet files in the groom directory
 * that are newer than the last one processed. It moves each key's latest row version into new
 * files under the current directory, each with an all-ones bitmap, and, when time travel is on,
 * sends older versions to the history directory. When updates are possible, it joins this round's
 * first-time index against earlier rolled-up files and writes new bitmaps with the replaced rows'
 * bits cleared. It then renames the temporary-named outputs, writes a file list for the round and
 * publishes the round's sequence number to ZooKeeper. The constructor restores the block counters,
 * the file map and the last seen groom name from the file list of the last published round, and
 * every rollUp call advances that state in place.
 */
package com.ibm.event.rollup.obsolete

import java.io._
import java.nio.{ByteBuffer, ByteOrder}
import java.util.logging.{Level, Logger => JLogger}

import scala.collection.mutable.{ArrayBuffer, ListBuffer, MutableList}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path, PathFilter}

import org.apache.spark.sql.{Encoders, Row, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._

import com.ibm.event.api.{EventClient, EventException, ServerAddress}
import com.ibm.event.api.message.EventMessage.QueryPayload
import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.Logging
import com.ibm.event.coordination.{Manager, Shard, TableShard}
import com.ibm.event.coordination.ZkUtil
import com.ibm.event.datasource.EventMutableRow
import com.ibm.event.oltp.{EventContext, RowBuffer}
import com.ibm.event.rollup.{Bits64, FileNameFormatter, RowManipulator}

import org.apache.parquet.{Log => ParquetLog}
import org.apache.parquet.hadoop.{ParquetOutputCommitter, ParquetRecordReader}

import org.apache.spark.TaskContext
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.{EventParquetFileReader, EventParquetFileWriter}

import scala.collection.mutable
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

/**
  *
  * @param needTimeTravel: whether the rolled-up file keeps the time travel capability
  *                      false: no need to move replaced rows
  *                      true : need to move replaced records to "history" directory
  *
  * @param useExternalHiveMetaStore whether an external Hive metastore exists. If it's set, the
  *   new created Parquet sub-directories of a partitioned table are added to the external Hive
  *   metastore catalog.
  */

class Roller(sparkSession: SparkSession,
             dbName: String,
             tableSchema: TableSchema,
             shardID: Int,
             groomDir: String,
             currentDir: String,
             historyDir: String,
             fileListDir: String,
             moveParallelism: Int,
             defaultParallelism: Int,
             var needTimeTravel: Boolean,
             noUpdate: Boolean,
             useExternalHiveMetaStore: Boolean,
             hiveDbName: String, // Only used when useExternalHiveMetaStore is set to true
             rollerTempDir: String = "/tmp"
            ) extends Serializable with Closeable with Logging {

  /**
   * Quiets Parquet logging: the package logger drops its own handlers and forwards to the parent
   * handlers, while the output committer and record reader loggers pass only SEVERE messages.
   */
  private def turnOffNoisyParquetMessages(): Unit =
  {
    // Class.forName runs the class's static initialiser now, so any logger setup it performs
    // happens before the changes below rather than after them.
    Class.forName(classOf[ParquetLog].getName)
    var parquetLogger = JLogger.getLogger(classOf[ParquetLog].getPackage.getName)
    parquetLogger.getHandlers.foreach (handler => parquetLogger.removeHandler(handler))
    parquetLogger.setUseParentHandlers(true)

    // only log severe messages from the output committer and the record reader
    Class.forName(classOf[ParquetOutputCommitter].getName)
    parquetLogger = JLogger.getLogger(classOf[ParquetOutputCommitter].getName)
    parquetLogger.setLevel(Level.SEVERE)

    Class.forName(classOf[ParquetRecordReader[Row]].getName)
    parquetLogger = JLogger.getLogger(classOf[ParquetRecordReader[Row]].getName)
    parquetLogger.setLevel(Level.SEVERE)
  }
  
  // body of construction
  turnOffNoisyParquetMessages()

  // if no update/delere, no need to time travel
  // needTimeTravel can be changed after class is constructed
  private val needPartition = tableSchema.partitionColumns.isDefined
  // This runs after the constructor argument is stored, so noUpdate always wins at construction: a
  // table without updates or deletes never has replaced rows to send to history.
  if (noUpdate) {
    needTimeTravel = false
  }


  /**
   * Zero-pads the shard ID to six digits and prefixes "s": shard 7 replaces position 5 of
   * "000000", giving "s000007", and shard 1234 gives "s001234". An ID longer than six digits makes
   * the start index negative, which StringBuilder.replace rejects with an exception. Groom,
   * current, history and file-list names are built or filtered with this prefix.
   */
  private val shardPrefix: String = {
    val strBuilder = new StringBuilder
    val shardStr = shardID.toString
    strBuilder.append("000000")
    strBuilder.replace(6 - shardStr.length, 6, shardStr)
    "s" + strBuilder.toString()
  }

  @transient private val groomDirPath = new Path(groomDir)
  @transient private val currentDirPath = new Path(currentDir)
  @transient private val historyDirPath = new Path(historyDir)
  @transient private val fileListDirPath = new Path(fileListDir)
  @transient private val groomDirFs = groomDirPath.getFileSystem(sparkSession.sparkContext.hadoopConfiguration)
  @transient private val currentDirFs = currentDirPath.getFileSystem(sparkSession.sparkContext.hadoopConfiguration)
  @transient private val historyDirFs = historyDirPath.getFileSystem(sparkSession.sparkContext.hadoopConfiguration)
  @transient private val fileListDirFs = fileListDirPath.getFileSystem(sparkSession.sparkContext.hadoopConfiguration)

  @transient private val fieldNames = tableSchema.schema.fieldNames

  /**
   * Column positions of the begin-time and previous-TSN fields, or -1 when absent; both are passed
   * to RowManipulator on the workers. Only the begin-time column is required, and only when
   * updates are allowed, because it orders a key's versions.
   */
  private val beginTimeFieldIndex = fieldNames.indexOf(Roller.beginTimeField)
  private val prevTSNFieldIndex = fieldNames.indexOf(Roller.prevTSNField)
  if (!noUpdate && beginTimeFieldIndex < 0) {
    val msg = "When update is supported, the following fields must exist in the schema: " +
        s"${Roller.beginTimeField}!"
    logError(msg)
    throw new EventRollUpFatalException(msg)
  }

  /**
   * Row layout of the first-time index temp files: the primary-key columns followed by a non-null
   * Long holding the earliest begin time seen for that key in this round's groomed input.
   */
  private val firstTimeIndexSchema = TableSchema("FirstTimeIndex",
    StructType(tableSchema.primaryKeySchema.fields :+ StructField(Roller.beginTimeField, LongType, false)),
    tableSchema.shardingColumns, tableSchema.pkColumns)

  private val inputFileColName = "_inputFileName"
  /**
   * The first-time layout plus the name of the rolled-up file a key was found in. It serves to
   * locate key, time and file positions in the join result of
   * findAffectedFilesAndBuildFirstTimeIndex.
   */
  private val affectFilesFTIndexSchema = TableSchema("AffectedFilesFTIndex",
    StructType(tableSchema.primaryKeySchema.fields :+
        StructField(Roller.beginTimeField, LongType, false) :+
        StructField(inputFileColName, StringType, false)),
    tableSchema.shardingColumns, tableSchema.pkColumns)

  @transient private val fileNameManager = new FileNameFormatter(tableSchema.partitionColumns)

  /**
   * Each eager ZooKeeper lookup below replaces any exception with a fixed
   * EventRollUpFatalException message, including the more specific one thrown inside its own try.
   * Construction therefore fails as soon as coordination data can't be read.
   */
  @transient private val zkCoordinator = {
    try {
      val mgr = new Manager(new ZkUtil().getZKEnsemble())
      mgr.getDirectZKCoordinator()
    } catch {
      case e: Exception => {
        logError("Zookeeper connection failure!")
        throw new EventRollUpFatalException(s"Zookeeper connection failure!")
      }
    }
  }
  
  @transient private val zkDB = {
    try {
      zkCoordinator.getDatabase(dbName)
    } catch {
      case e: Exception => {
        logError("Cannot get database info from zookeeper!")
        throw new EventRollUpFatalException(s"Cannot get database info from zookeeper!")
      }
    }
  }

  @transient private val zkTable = {
    try {
      val tableOption = zkDB.getTable(tableSchema.tableName)
      if (tableOption.isEmpty) {
        throw new EventRollUpFatalException(s"Table ${tableSchema.tableName} does not exist in " +
            s"database ${dbName}!")
      } else {
        tableOption.get
      }
    } catch {
      case e: Exception => {
        logError("Cannot get table info from zookeeper!")
        throw new EventRollUpFatalException(s"Cannot get table info from zookeeper!")
      }
    }
  }

  /**
   * Lazy, so the shard node is fetched only when rollUp publishes the new sequence number; a
   * missing shard then surfaces as EventRollUpFatalException from that call rather than from the
   * constructor.
   */
  @transient private lazy val tableShard: TableShard = {
    try {
      val tableShardOption = zkTable.getTableShard(shardID)
      if (tableShardOption.isEmpty) {
        val msg = s"Shard ${shardID} does not exist in Table ${tableSchema.tableName} of " +
            s"database ${dbName}!"
        logError(msg)
        throw new RuntimeException(msg)
      } else {
        tableShardOption.get
      }
    } catch {
      case e: Exception => {
        logError("Cannot get table shard info from zookeeper!")
        throw new EventRollUpFatalException(s"Cannot get table shard info from zookeeper!")
      }
    }
  }

  /**
   * Shard of the table's table group, resolved eagerly; it supplies the daemon list used by
   * getOneDaemonConnection.
   */
  @transient private val tableGroupShard: Shard = {
    try {
      val tableGroupIDOption = zkTable.getTableGroupID
      if (tableGroupIDOption.isEmpty) {
        val msg = s"Table group does not exist for Table ${tableSchema.tableName} of " +
            s"database ${dbName}!"
        logError(msg)
        throw new RuntimeException(msg)
      } else {
        zkDB.getTableGroup(tableGroupIDOption.get).getShard(shardID)
      }
    } catch {
      case e: Exception => {
        logError("Cannot get table group shard info from zookeeper!")
        throw new EventRollUpFatalException(s"Cannot get table group shard info from zookeeper!")
      }
    }
  }      

  /**
   * Query text sent by queryBlockIDsFromDaemon: a fixed first line, then an index lookup naming
   * the table and each primary-key column in schema order, separated by spaces.
   */
  @transient private lazy val queryblockIDsSiql = {
    val siql = new StringBuilder
    siql.append("{blockid!I8:= transcan:TS}\n")
    siql.append("{blockid!I8:= idxlookup:").append(tableSchema.tableName)
    tableSchema.primaryKeySchema.foreach(f => siql.append(" ").append(f.name))
    siql.append("}")
    siql.toString
  }

  /**
   * Schema with only the primary-key columns. It packs lookup keys for the daemon and, when time
   * travel is off, lets applyUpdates read just the key columns of rolled-up files.
   */
  @transient private lazy val keyTableSchema = {
    val keySchema = tableSchema.primaryKeySchema
    TableSchema("TempKeyTable", keySchema, tableSchema.shardingColumns, tableSchema.pkColumns)
  }
  
  /**
   * Null until assigned; close() closes it only when it is non-null.
   */
  @transient private var daemonConnection: EventClient = _

  /**
   * Sequence number of the last published round, read from the shard node in ZooKeeper. It is -1
   * when the shard or its rollup number is missing, so the first round gets 0 from
   * assignCurrentRollUpSN.
   */
  @throws(classOf[EventRollUpFatalException])
  private var lastRollUpSN = try {
    val tableShardOption = zkTable.getTableShard(shardID)
    if (tableShardOption.isDefined) {
      val rSNOption = tableShardOption.get.getRollUpSN
      if (rSNOption.isDefined) rSNOption.get else -1
    } else { -1 }
  } catch {
    case e: Exception => {
      logError("Cannot get last rollup sequence number info from zookeeper!")
      throw new EventRollUpFatalException(s"Cannot get last rollup sequence number info from zookeeper!")
    }
  }

  // This map records the parquet-bitmap pairs in the lastRollupSN
  @transient private val currentFilesWBitmaps = new mutable.HashMap[String, String]()

  // The next block IDs to use for the current and the history files
  private var currentBlockID = 0l
  /**
   * Both counters hold the next free block ID. History IDs start at 128 * 1024^3 = 137438953472
   * (2^37) while current IDs start at 0, so the two ranges stay apart until current IDs reach that
   * value. Both are overwritten from the file list when a previous round exists.
   */
  private var historyBlockID = 128l * 1024 * 1024 * 1024

  /**
   * Starts as the bare prefix, which sorts before any longer name with that prefix, so on a fresh
   * shard every groom file of the shard passes the filter.
   */
  @transient private var lastSeenGroomedFileName = shardPrefix

  /**
    * Used to filter the new groomed files that haven't been moved yet
    * Instead of keeping a list of files that are moved, only the maximum file name is stored for the condition
    * cond(fileName) == (fileName > lastSeenFile && fileName.startsWith(prefix))
    * @param prefix : filter out the files that do not start with "prefix"
    * @param lastSeenFile: filter out the file that are not greater than lastSeenFile
    */
  private class GroomPathFilter(prefix: String, var lastSeenFile: String) extends PathFilter {
    def setLastSeenFile(file : String): Unit = {
      lastSeenFile = file
    }
    /**
     * Plain String comparison. It follows block order only because groom names are zero-padded to
     * a fixed width, as in the example in rollUp.
     */
    override def accept(path: Path): Boolean = {
      path.getName.startsWith(prefix) && path.getName > lastSeenFile
    }
  }

  // initialize the lastRollupSN-related info
  if (lastRollUpSN >= 0) {
    // Restores state from the last round's file list: block counters resume one past the last IDs
    // used, the parquet-to-bitmap map is refilled, and groom files up to the last rolled block are
    // filtered out by name. Example: a list with last_current_block_id 11 and groomed_range [64,
    // 127] gives currentBlockID 12 and skips groom blocks through 127.
    val (lastGroomBlockID, lastCurrentBlockID, lastHistoryBlockID) =
          readRolledUpFileList(lastRollUpSN, currentFilesWBitmaps)
    currentBlockID = lastCurrentBlockID + 1
    historyBlockID = lastHistoryBlockID + 1
    lastSeenGroomedFileName = fileNameManager.getGroomParquetFileName(shardPrefix, lastGroomBlockID)
  }

  /**
   * Built after the restore above so its starting bound is the restored name;
   * detectNewlyGroomedFiles also resets the bound before every listing.
   */
  @transient private val groomPathFilter = new GroomPathFilter(shardPrefix, lastSeenGroomedFileName)

  /**
    * Release the resources of the roller
    */
  @throws[IOException]
  @throws[EventException]
  override def close() : Unit = {
    // Releases the coordinator, the daemon client if one was set, and the four file systems
    // obtained at construction, then empties the in-memory file map.
    zkCoordinator.release()
    if (daemonConnection != null) {
      daemonConnection.close()
    }
    groomDirFs.close()
    currentDirFs.close()
    historyDirFs.close()
    fileListDirFs.close()
    currentFilesWBitmaps.clear()
  }

  /**
   * Advances the in-memory sequence number and returns it; ZooKeeper receives the new value only
   * at the end of rollUp.
   */
  private def assignCurrentRollUpSN() = {
    lastRollUpSN += 1
    lastRollUpSN
  }

  // find the new groomed files for this shard
  @throws(classOf[IOException])
  private def detectNewlyGroomedFiles() = {
    // Lists this shard's groom files whose names are greater than the last seen name and sorts
    // them by name. It moves the bound to the newest file straight away, so later calls skip them.
    // Returns full path strings, or an empty array when nothing new arrived.
    groomPathFilter.setLastSeenFile(lastSeenGroomedFileName)
    val newFiles = groomDirFs.listStatus(groomDirPath, groomPathFilter).map(_.getPath).sortWith(_.getName < _.getName)
    if (newFiles.nonEmpty) {
      lastSeenGroomedFileName = newFiles.last.getName
    }
    newFiles.map(_.toString)
  }

  // get all the distinct partition values as Spark Partitions
  private def getTheBluSparkPartitions(groomedFiles: Array[String]): Map[Row, Int] = {
    val table = sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles: _*)
    val tempName = "RollerTempTable" + shardPrefix+lastRollUpSN
    table.createOrReplaceTempView(tempName)
    val columnStr = tableSchema.partitionColumns.get.mkString(", ")
    var i = 0
    val keys: Array[Row] = sparkSession.sql(s"select ${columnStr} from ${tempName} group by ${columnStr}").collect()
    sparkSession.catalog.dropTempView(tempName)
    keys.map(shardKey => {
      val ret = (shardKey, i)
      i = i + 1
      ret
    }).toMap
  }

  /**
   * Writes one current file, and at most one history file, per distinct partition value. Results
   * return through list accumulators filled on executors: first-time temp files, a flat current
   * list alternating parquet and bitmap names, history names without their first character, and
   * new sub-directories. The flatMapGroups yields no rows; collect() only forces the job so the
   * accumulators are filled before their values are read.
   */
  private def moveGroomedToOptimizedPartitioned(groomedFiles: Array[String], currentRollUpSN: Long):
                (List[String], List[String], List[String], List[String]) = {

    val partitionMap = getTheBluSparkPartitions(groomedFiles)

    // currentFiles is a list of pairs in which the first is a parquet file and the second is its bitmap file
    val currentFiles = new ListAccumulator()
    // Accumulators are registered with the SparkContext before the job runs, so additions made on
    // executors are merged back into the driver's copy.
    sparkSession.sparkContext.register(currentFiles, "CurrentFilesAccum")
    val historyFiles = new ListAccumulator()
    sparkSession.sparkContext.register(historyFiles, "HistoryFilesAccum")
    val newSubDirs = new ListAccumulator() // the new sub-directories for the given partition colums (per shard)
    sparkSession.sparkContext.register(newSubDirs, "NewSubDirsAccum")

    val tempFiles = new ListAccumulator()
    sparkSession.sparkContext.register(tempFiles, "TempFilesAccum")

    sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles: _*)
          .groupByKey(row => tableSchema.getPartitionKeyQuickAndDirty(row))(Encoders.row(tableSchema.partitionKeySchema.get))
          .flatMapGroups((partitionKey, partitionIter) => {
            // Looked up in the map built on the driver. The grouping key here must equal the row
            // collected by the GROUP BY, or the lookup throws NoSuchElementException.
            val deltaBlockId = partitionMap(partitionKey)
            val conf = new Configuration()

            val (targetCurrentFileNamePrefix,
            writerToCurrent,
            currentPath,
            bitmapPath,
            writerToHistory,
            historyPath,
            newSubDir: String) = SetUpOnWorkers.setupMoveGroomedToOptimized(conf, currentDir, historyDir, shardPrefix,
              tableSchema, currentBlockID, historyBlockID, deltaBlockId, currentRollUpSN, partitionKey, needTimeTravel, noUpdate,
              needPartition)

            var numRowsToLatest = 0
            var numRowsToHistory = 0

            // Without updates every row is the only version of its key, so rows stream straight
            // into the current file with no grouping, first-time index or bitmap.
            if (noUpdate) {
              while (partitionIter.hasNext) {
                val row = partitionIter.next
                writerToCurrent.writeRow(row)
                numRowsToLatest += 1
              }
            } else {
              val tempPath = new Path(rollerTempDir, s"firstTimeIndex.${shardID}.${currentRollUpSN}.${deltaBlockId}.parquet")
              val tempWriter = new EventParquetFileWriter(tempPath, firstTimeIndexSchema.schema, conf)
              val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, prevTSNFieldIndex)
              // Materialises the whole partition with toSeq and groups it by primary key in
              // executor memory. Within a key, versions are sorted by begin time ascending: the
              // last goes to the current file, and earlier ones go to history only when time
              // travel is on, otherwise they are dropped. Example: times 5, 9, 7 sort to 5, 7, 9,
              // so 9 becomes current and 5 and 7 go to history.
              partitionIter.toSeq.groupBy(row => tableSchema.getPrimaryKey(row)).foreach(tuple => {
                val pkey = tuple._1
                val pgIter = tuple._2
                val sorted = pgIter.sortWith((x, y) => rowManipulator.getBeginTime(x) < rowManipulator.getBeginTime(y))
                for (i <- sorted.indices) {
                  if (i == sorted.size - 1) { // this is the latest version of the record
                    writerToCurrent.writeRow(sorted(i))
                    numRowsToLatest += 1
                  } else if (needTimeTravel) {
                    writerToHistory.writeRow(sorted(i))
                    numRowsToHistory += 1
                  }
                }
                // The first-time row pairs the key with its earliest begin time in this round
                // (sorted.head, 5 in the example above); retireRecordsFromCurrent later uses these
                // keys to find older copies in earlier rolled-up files.
                tempWriter.writeRow(Row.fromSeq(pkey.toSeq :+ rowManipulator.getBeginTime(sorted.head)))
              })
              tempWriter.close()
              tempFiles.add(List(tempPath.toString))
            }

            // An empty history file is deleted rather than reported, so only history files that
            // hold rows are renamed later.
            if (needTimeTravel && !noUpdate) {
              writerToHistory.close()
              if (numRowsToHistory == 0) {
                writerToHistory.deleteFile()
              } else {
                historyFiles.add(List(historyPath.getName.substring(1)))
              }
            }

            writerToCurrent.close()
            if (noUpdate) {
              // Current entries are always added as a pair. In the no-update case the bitmap slot
              // is an empty string and no bitmap file exists, and
              // renameNewFilesAndUpdateCurrentFileList skips bitmap renames in that case.
              currentFiles.add(List(targetCurrentFileNamePrefix + ".parquet", ""))
            } else {
              // A fresh file starts with every row valid, so the bitmap is all ones for exactly
              // numRowsToLatest rows.
              BitMap.generateAllOnes(bitmapPath, numRowsToLatest, conf)
              currentFiles.add(List(targetCurrentFileNamePrefix + ".parquet", targetCurrentFileNamePrefix + ".bitmap"))
            }

            if (newSubDir != null) {
              newSubDirs.add(List(newSubDir))
            }
            Array[Int]().iterator
          })(Encoders.scalaInt).collect()

    // The counters move past every ID handed out through a delta; the history counter moves only
    // when history writers were in use.
    if (needTimeTravel && !noUpdate) {
      historyBlockID += partitionMap.size
    }
    currentBlockID += partitionMap.size

    (tempFiles.value, currentFiles.value, historyFiles.value, newSubDirs.value)
  }

  /**
   * Non-partitioned variant. The input is spread over at most min(moveParallelism, number of
   * groomed files) Spark partitions, and each partition writes one current file whose delta block
   * ID is its partition ID. numNewBlocks counts the tasks that ran, which is how far the block
   * counters advance afterwards. Returns the same lists as the partitioned variant, with null for
   * new sub-directories.
   */
  private def moveGroomedToOptimized(groomedFiles: Array[String], currentRollUpSN: Long):
                  (List[String], List[String], List[String], List[String]) = {
    val numNewBlocks = sparkSession.sparkContext.longAccumulator("Number of New Blocks")

    // currentFiles is a list of pairs in which the first is a parquet file and the second is its bitmap file
    val currentFiles = new ListAccumulator()
    sparkSession.sparkContext.register(currentFiles, "CurrentFilesAccum")
    val historyFiles = new ListAccumulator()
    sparkSession.sparkContext.register(historyFiles, "HistoryFilesAccum")

    val tempFiles = new ListAccumulator()
    sparkSession.sparkContext.register(tempFiles, "TempFilesAccum")
    // read from the new groomed files and group the InternalRow element by the primary key
    if (noUpdate) {
      // when there is no update/delete, we can partition solely by number
      sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles: _*).rdd
          .coalesce(Math.min(moveParallelism, groomedFiles.length))
          .foreachPartition(iter => {
            // Counts one block per task so the driver knows how many block IDs were consumed; the
            // coalesced RDD's partition IDs 0..k-1 serve as the deltas.
            numNewBlocks.add(1)
            val partitionId = TaskContext.get().partitionId()
            val conf = new Configuration()
            val (targetCurrentFileNamePrefix,
            writerToCurrent: EventParquetFileWriter,
            currentPath,
            bitmapPath,
            writerToHistory,
            historyPath,
            newSubDir: String) = SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
              currentDir, historyDir, shardPrefix, tableSchema, currentBlockID, historyBlockID, partitionId,
              currentRollUpSN, null, needTimeTravel, noUpdate, needPartition)

            while (iter.hasNext) {
              val row = iter.next
              writerToCurrent.writeRow(row)
            }

            writerToCurrent.close()

            currentFiles.add(List(targetCurrentFileNamePrefix + ".parquet", ""))
          })
    } else {
      // groupByKey followed by an identity flatMapGroups shuffles rows so all versions of one
      // primary key land consecutively in one partition. coalesce then concatenates partitions
      // without another shuffle, keeping each key's rows adjacent, which the streaming grouping
      // below depends on.
      sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles: _*)
          .groupByKey(row => {
            tableSchema.getPrimaryKey(row)
          })(Encoders.row(tableSchema.primaryKeySchema))
          .flatMapGroups((pk, iter) => iter)(Encoders.row(tableSchema.schema)).rdd
          .coalesce(Math.min(moveParallelism, groomedFiles.length)).foreachPartition(partIter => {
        numNewBlocks.add(1)
        val partitionId = TaskContext.get().partitionId()
        val conf = new Configuration()
        val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, prevTSNFieldIndex)
        val (targetCurrentFileNamePrefix,
        writerToCurrent: EventParquetFileWriter,
        currentPath,
        bitmapPath,
        writerToHistory,
        historyPath,
        newSubDir: String) = SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
          currentDir, historyDir, shardPrefix, tableSchema, currentBlockID, historyBlockID, partitionId,
          currentRollUpSN, null, needTimeTravel, noUpdate, needPartition)

        val tempPath = new Path(rollerTempDir, s"firstTimeIndex.${shardID}.${currentRollUpSN}.${partitionId}.parquet")
        val tempWriter = new EventParquetFileWriter(tempPath, firstTimeIndexSchema.schema, conf)

        var numRowsToLatest = 0
        var numRowsToHistory = 0

        // Same rule as the partitioned path: sort by begin time, keep the newest version as
        // current, send older ones to history when time travel is on, and return the key with its
        // earliest begin time.
        val processGroup = (pk: Row, group: Seq[Row]) => {
          val sorted = group.sortWith((x, y) => rowManipulator.getBeginTime(x) < rowManipulator.getBeginTime(y))
          for (i <- sorted.indices) {
            if (i == sorted.size - 1) {
              // this is the latest version of the record
              writerToCurrent.writeRow(sorted(i))
              numRowsToLatest += 1
            } else {
              if (needTimeTravel) {
                writerToHistory.writeRow(sorted(i))
                numRowsToHistory += 1
              }
            }
          }
          (pk, rowManipulator.getBeginTime(sorted.head))
        }

        // Collects consecutive rows with an equal key and flushes the group when the key changes.
        // Example: keys A, A, B arrive; on B the two A rows are processed and the buffer is
        // cleared, and B is flushed by the check after the loop. prePK takes the first row's key,
        // so the first row never triggers a flush.
        var prePK: Row = null
        var rowGroup = new ArrayBuffer[Row]()
        while (partIter.hasNext) {
          val curRow = partIter.next
          val curPK = tableSchema.getPrimaryKey(curRow)
          if (prePK == null) {
            prePK = curPK
          }
          if (!curPK.equals(prePK)) {
            val (key, firstTS) = processGroup(prePK, rowGroup)
            tempWriter.writeRow(Row.fromSeq(key.toSeq :+ firstTS))
            rowGroup.clear()
            prePK = curPK
          }
          rowGroup += curRow
        }
        if (rowGroup.nonEmpty) {
          val (key, firstTS) = processGroup(prePK, rowGroup)
          tempWriter.writeRow(Row.fromSeq(key.toSeq :+ firstTS))
        }

        // needTimeTravel alone guards history here, because this branch runs only when updates are
        // allowed.
        if (needTimeTravel) {
          writerToHistory.close()
          if (numRowsToHistory == 0) {
            writerToHistory.deleteFile()
          } else {
            historyFiles.add(List(historyPath.getName.substring(1)))
          }
        }

        tempWriter.close()
        tempFiles.add(List(tempPath.toString))

        // The bitmap is generated after the current file is closed, with one valid bit per row
        // written to it.
        writerToCurrent.close()
        currentFiles.add(List(targetCurrentFileNamePrefix + ".parquet", targetCurrentFileNamePrefix + ".bitmap"))
        BitMap.generateAllOnes(bitmapPath, numRowsToLatest, conf)
      })
    }

    // Each task used one block ID from each counter, so both advance by the task count.
    if (needTimeTravel && !noUpdate) {
      historyBlockID += numNewBlocks.value
    }
    currentBlockID += numNewBlocks.value

    (tempFiles.value, currentFiles.value, historyFiles.value, null)
  }

  /**
   * Tries the table-group shard's daemons in list order and returns the first client that
   * connects; each connection error is logged as a warning before the next daemon is tried.
   * Returns null when the daemon list can't be read, is empty, or every connection fails.
   */
  private def getOneDaemonConnection: EventClient = {
    val daemons = try {
      tableGroupShard.getDaemons
    } catch {
      case _: Exception => return null
    }
    if (daemons.isEmpty) {
      return null
    }

    var ret: EventClient = null
    var i = 0
    while (i < daemons.size) {
      val daemon = daemons(i)
      try {
        ret = EventClient.connect(new ServerAddress(daemon.getHostname(), daemon.getPort()))
      } catch {
        case t: Throwable => {
          logWarning(t.getMessage)
        }
      }
      if (ret != null) {
        return ret
      }
      i = i + 1
    }
    null
  }

  /** Find the blocks in which the to-be-rolledup records are located */
  private def lookupAffectedBlocks(newCurrentFiles: Seq[String], tempFiles: Seq[String]): Seq[String] = {
    lookupAffectedBlocksSimple(newCurrentFiles)
  }

  /**
   * Sends every key of the first-time index to a daemon in one buffer, each key tagged with its
   * shard hash, and maps each returned block ID to the groom parquet path of that block. Returns
   * None when the request throws or the reply carries a non-zero error code.
   */
  private def queryBlockIDsFromDaemon(client: EventClient, firstIndex: mutable.HashMap[Row, Roller.TimeStamp]):
          Option[Seq[String]] = {
    val rows = firstIndex.keySet
    val bufferSize =
      // The buffer is sized from the whole key set before any key is added, and prepareToSend runs
      // before its backing array is handed to the request.
      EventContext.InternalRowSerializer(tableSchema).calculateTranscanBufferSize(rows)
    val rowBuffer = new RowBuffer(keyTableSchema, bufferSize)
    for (row <- rows) {
      rowBuffer.add(row, keyTableSchema.computeShardHash(row))
    }
    rowBuffer.prepareToSend()

    val result = try {
      client.request(queryblockIDsSiql, QueryPayload.Type.QUERY_TRANSCAN, rowBuffer.buff.array(),
        -1, true)
    } catch {
      case _: Exception => {
        return None
      }
    }

    if (result.errorCode != 0) {
      return None
    }

    val responseIterator = result.iterator

    // setup a buffer using EventMutableRow to apply transformation functions over
    // QueryReply (e.g. getLong, getString etc.)
    val returnSchem =
      StructType(Array(StructField("blockId", LongType, false)))
    val mutableRow = new EventMutableRow(returnSchem)

    var ret = new ArrayBuffer[String]()
    while (responseIterator.hasNext) {
      val message = responseIterator.next()
      val queryReply = message.getQueryReply()
      val buffer = new Array[Byte](queryReply.getStride.size())
      queryReply.getStride.copyTo(buffer, 0)
      // Each reply's stride is copied out and read as little-endian. The mutable row acts as a
      // cursor over it, yielding one Long block ID per step until advanceCursorSuccessful reports
      // no more rows.
      val stride = ByteBuffer.wrap(buffer)
      stride.order(ByteOrder.LITTLE_ENDIAN)
      mutableRow.setBuffer(stride, 0, stride.remaining())
      var more = false
      do {
        val blockID = mutableRow.getLong(0)
        ret += new Path(groomDirPath, fileNameManager.getGroomParquetFileName(shardPrefix, blockID)).toString
        more = mutableRow.advanceCursorSuccessful()
      } while (more)
    }

    Some(ret)
  }

  /**
   * Walks the whole current directory tree, partition sub-directories included. Returns full paths
   * of this shard's parquet files whose base name is not in newCurrentFiles; with prefix s000007,
   * a file from another shard or any .bitmap file is skipped.
   */
  @throws(classOf[IOException])
  private def lookupAffectedBlocksSimple(newCurrentFiles: Seq[String]):
          Seq[String] = {
    val returnFileList = new ListBuffer[String]()
    recurrsiveFindFiles(currentDirPath, returnFileList, newCurrentFiles)
    returnFileList
  }

  /**
   * Depth-first recursion over listStatus that appends to the shared ListBuffer, so results follow
   * listing order, not name order. The name test uses base names only.
   */
  @throws(classOf[IOException])
  private def recurrsiveFindFiles(path: Path, returnFileList: ListBuffer[String], newCurrentFiles: Seq[String]): Unit = {
    val files = currentDirFs.listStatus(path)
    files.foreach { f =>
        if (f.isDirectory()) {
          recurrsiveFindFiles(f.getPath(), returnFileList, newCurrentFiles)
        } else {
          val name = f.getPath().getName()
          if (name.startsWith(shardPrefix) && name.endsWith(".parquet")
            && !newCurrentFiles.contains(name)) {
            returnFileList += f.getPath.toString
          }
        }
      }
  }

  /**
   * Lists the bitmaps beside the parquet file that share its bitmap prefix and returns the one
   * with the greatest name, counting on later rounds producing names that sort higher. When no
   * bitmap matches, last throws NoSuchElementException.
   */
  @throws(classOf[IOException])
  private def findTheLatestBitMap(fs: FileSystem, parquetPath: Path, bitmapPrefix: String): Path = {
    val filter = new PathFilter {
      override def accept(path: Path): Boolean = {
        path.getName.startsWith(bitmapPrefix) && path.getName().endsWith(".bitmap")
      }
    }
    val newFiles = fs.listStatus(parquetPath.getParent, filter).map(_.getPath).sortWith(_.getName < _.getName)
    newFiles.last
  }

  /**
    * Find the rolledup files which have overlap with the current updates/deletes
    * and simultaneously build the first time index for each unique key
    * @param newCurrentFiles the current files which have been moved from groomed to current
    * @param tempFiles the file-DataFrame which includes all first-time index entries for all primary keys
    *                  in the new current files
    */
  private def findAffectedFilesAndBuildFirstTimeIndex(
    newCurrentFiles: Seq[String], tempFiles: Seq[String]):
              (Seq[String], java.util.HashMap[Row, Roller.TimeStamp]) = {

    val affectedFiles = new mutable.HashSet[String]() // The affected files that will be returned
    val firstIndex = new java.util.HashMap[Row, Roller.TimeStamp]() // The first time index that will be generated

    val startTime = System.currentTimeMillis()

    // rolledBlocks include all the (parquet-formatted) blocks that have been rolled
    val rolledBlocks: Seq[String] = lookupAffectedBlocksSimple(newCurrentFiles)
    if (rolledBlocks.isEmpty) {
      return (affectedFiles.toSeq, firstIndex)
    }
    // Both inputs become temp views named with the shard prefix and sequence number so the SQL
    // below can join them; both views are dropped after the collect.
    val firstTime = sparkSession.read.schema(firstTimeIndexSchema.schema).parquet(tempFiles: _*)
    val firstTimeTableName = "TempFirstTimeTable"+shardPrefix+lastRollUpSN
    firstTime.createOrReplaceTempView(firstTimeTableName)

    val affectFilesTable = sparkSession.read.schema(tableSchema.schema).parquet(rolledBlocks: _*)
    val affectFilesTableName = "TempAffectedFilesTable" + shardPrefix + lastRollUpSN
    affectFilesTable.createOrReplaceTempView(affectFilesTableName)

    // This query is correct, because 1st, it is a natural join, and 2nd, the sharding column is part of the primary key
    // Taking advantage of the fact that PK columns are included in shard columns and they have the same order,
    // we can correctly push the join through shuffling
    val tempTableName = "Temp"

    val keyColsFirstIndex = firstTimeIndexSchema.pkColumns.map(col => s"${firstTimeTableName}."+col).mkString(", ")
    val keyColsAffectFiles = firstTimeIndexSchema.pkColumns.map(col => s"${affectFilesTableName}."+col).mkString(", ")
    val joinCond = firstTimeIndexSchema.pkColumns.map(col => s"${firstTimeTableName}.${col}=${tempTableName}.${col}").mkString(" and ")

    // Joins the first-time entries with the key columns of every rolled-up file on all primary-key
    // columns; input_file_name() tags each match with the file it came from. The whole result is
    // collected to the driver, so its size grows with the number of this round's keys that already
    // exist in rolled-up files.
    val sqlStr =
      s"""
         |select ${keyColsFirstIndex}, ${firstTimeTableName}.${Roller.beginTimeField}, ${inputFileColName}
         |from ${firstTimeTableName}, (select ${keyColsAffectFiles}, input_file_name() as ${inputFileColName} from ${affectFilesTableName}) as ${tempTableName}
         |where ${joinCond}
       """.stripMargin

    // sqlStr=
      // select e._deviceID, e._msgID, e.__beginTime, _inputFileName
      // from TempFirstIndexTable as e,
      //      (select t._deviceID, t._msgID, input_file_name() as _inputFileName from _TempAffectedFilesTable as t) as temp
      // where e._deviceID=temp._deviceID and e._msgID = temp._msgID

    val timeFieldIndex = affectFilesFTIndexSchema.schema.fieldIndex(Roller.beginTimeField)
    val fileFieldIndex = affectFilesFTIndexSchema.schema.fieldIndex(inputFileColName)
    val keyToFile = new java.util.HashMap[Row, String]()

    // firstIndex maps each matched key to its first begin time in this round. keyToFile keeps, per
    // key, the greatest file name by String comparison: for a key found in equal-width names
    // ending 3.parquet and 7.parquet, only the second is returned as affected.
    sparkSession.sql(sqlStr).collect().foreach(row => {
      val key = affectFilesFTIndexSchema.getPrimaryKey(row)
      val time = row.getLong(timeFieldIndex)
      firstIndex.put(key, time)
      val existFile = keyToFile.get(key)
      val fileName = row.getString(fileFieldIndex)
      if (existFile == null) {
        keyToFile.put(key, fileName)
      } else {
        // In the current implementation, the larger file has the bigger name
        // We have to guarantee that in file name generation
          if (existFile < fileName) {
            keyToFile.put(key, fileName)
          }
      }
    })

    // The distinct file names form the affected set, so a file is affected only when it is the
    // greatest-named holder of at least one matched key.
    val iter = keyToFile.values().iterator
    while (iter.hasNext) {
      affectedFiles += iter.next()
    }

    sparkSession.catalog.dropTempView(firstTimeTableName)
    sparkSession.catalog.dropTempView(affectFilesTableName)

    val time = System.currentTimeMillis() - startTime

    (affectedFiles.toSeq, firstIndex)
  }

  /**
    * An alternative implementation of findAffectedFilesAndBuildFirstTimeIndex() which iterates over the affected files
    * @param newCurrentFiles the current files which have been moved from groomed to current
    * @param tempFiles the file-DataFrame which includes all first-time index entries for all primary keys
    *                  in the new current files
    */
  private def findAffectedFilesAndBuildFirstTimeIndexAlternative(
    newCurrentFiles: Seq[String], tempFiles: Seq[String]):
  (Seq[String], java.util.HashMap[Row, Roller.TimeStamp]) = {

    // Same result shape as findAffectedFilesAndBuildFirstTimeIndex. It joins against one rolled-up
    // file at a time, defaultParallelism files per batch, each as a Future on the global execution
    // context. A file is reported as affected when any key matches it, not only when it is the
    // greatest-named holder of that key.
    val affectedFiles = new mutable.HashSet[String]() // The affected files that will be returned
    val firstIndex = new java.util.HashMap[Row, Roller.TimeStamp]() // The first time index that will be generated

    // rolledBlocks include all the (parquet-formatted) blocks that have been rolled
    val rolledBlocks: Seq[String] = lookupAffectedBlocksSimple(newCurrentFiles)
    if (rolledBlocks.isEmpty) {
      return (affectedFiles.toSeq, firstIndex)
    }
    val startTime = System.currentTimeMillis()

    val timeFieldIndex = firstTimeIndexSchema.schema.fieldIndex(Roller.beginTimeField)
    val firstTime = sparkSession.read.schema(firstTimeIndexSchema.schema).parquet(tempFiles: _*)
    val firstTimeTableName = "TempFirstTimeTable"+shardPrefix+lastRollUpSN
    firstTime.createOrReplaceTempView(firstTimeTableName)

    // This query is correct, because 1st, it is a natural join, and 2nd, the sharding column is part of the primary key
    // Taking advantage of the fact that PK columns are included in shard columns and they have the same order,
    // we can correctly push the join through shuffling
    val keyCols = firstTimeIndexSchema.pkColumns.map(col => s"${firstTimeTableName}."+col).mkString(", ")

    // The array is refilled for each batch, and the Await below finishes all Futures of a batch
    // before the next refill overwrites it. Example: 10 files with defaultParallelism 4 run as
    // batches of 4, 4 and 2.
    val batchFiles: Array[String] = new Array[String](defaultParallelism)
    var i = 0
    while (i < rolledBlocks.size) {
      val jBound = Math.min(defaultParallelism, rolledBlocks.size - i)

      var j = 0
      while (j < jBound) {
        batchFiles(j) = rolledBlocks(i)
        i = i + 1
        j = j + 1
      }
      val executions: Seq[Future[(Seq[(Row, Roller.TimeStamp)], Seq[String])]] =
        (0 until jBound).map(findex => {
          Future {
            val file = batchFiles(findex)
            val affectFilesTable = sparkSession.read.schema(tableSchema.schema).parquet(file)
            // The view name adds the slot index, so the Futures of one batch use distinct views.
            val affectFilesTableName = "TempAffectedFilesTable" + shardPrefix + lastRollUpSN + findex
            affectFilesTable.createOrReplaceTempView(affectFilesTableName)
            val joinCond = firstTimeIndexSchema.pkColumns.map(col =>
              s"${firstTimeTableName}.${col}=${affectFilesTableName}.${col}").mkString(" and ")

            val sqlStr =
              s"""select ${keyCols}, ${firstTimeTableName}.${Roller.beginTimeField}
                        |from ${firstTimeTableName}, ${affectFilesTableName}
                        |where ${joinCond}""".stripMargin

            // sqlStr=
            // select e._deviceID, e._msgID, e.__beginTime
            // from TempFirstIndexTable as e,
            //      TempAffectedFilesTable as temp
            // where e._deviceID=temp._deviceID and e._msgID = temp._msgID

            val keyList = sparkSession.sql(sqlStr).collect().map(row => {
              val key = firstTimeIndexSchema.getPrimaryKey(row)
              val time = row.getLong(timeFieldIndex)
              (key, time)
            }).toSeq
            sparkSession.catalog.dropTempView(affectFilesTableName)

            val retFileList = if (keyList.isEmpty) Seq() else Seq(file)
            (keyList, retFileList)
          }
        })
      // Future.reduce concatenates the key lists and file lists of the batch; if any Future fails,
      // Await.result rethrows its exception.
      val aggreateResult: Future[(Seq[(Row, Roller.TimeStamp)], Seq[String])] =
        Future.reduce(executions)((r1, r2) => {
          (r1._1 ++ r2._1, r1._2 ++ r2._2)
        })
      val t = Await.result(aggreateResult, Duration.Inf)
      t._1.foreach(kv => {
        firstIndex.put(kv._1, kv._2)
      })
      t._2.foreach(f => {
        affectedFiles += f
      })
    }

    sparkSession.catalog.dropTempView(firstTimeTableName)
    val time = System.currentTimeMillis() - startTime
    (affectedFiles.toSeq, firstIndex)
  }

  /**
   * Builds the first-time index on the driver from a join of the first-time temp files with the
   * given blocks on all primary-key columns. Only keys present in those blocks enter the map, each
   * with its first begin time from this round.
   */
  private def readFirstTimeIndex(affectedBlocks: Seq[String], tempFiles: Seq[String]):
          java.util.HashMap[Row, Roller.TimeStamp] = {

    val startTime = System.currentTimeMillis()
    // preparing the distributed first-time index
    val timeFieldIndex = firstTimeIndexSchema.schema.fieldIndex(Roller.beginTimeField)
    val firstIndex = new java.util.HashMap[Row, Roller.TimeStamp]() // The first time index that will be generated

    val firstTime = sparkSession.read.schema(firstTimeIndexSchema.schema).parquet(tempFiles: _*)
    val firstTimeTableName = "TempFirstTimeTable"+shardPrefix+lastRollUpSN
    firstTime.createOrReplaceTempView(firstTimeTableName)
    val affectFilesTable = sparkSession.read.schema(tableSchema.schema).parquet(affectedBlocks: _*)
    val affectFilesTableName = "TempAffectedFilesTable" + shardPrefix + lastRollUpSN
    affectFilesTable.createOrReplaceTempView(affectFilesTableName)

    // This query is correct, because 1st, it is a natural join, and 2nd, the sharding column is part of the primary key
    // Taking advantage of the fact that PK columns are included in shard columns and they have the same order,
    // we can correctly push the join through shuffling
    val keyCols = firstTimeIndexSchema.pkColumns.map(col => s"${firstTimeTableName}."+col).mkString(", ")
    val joinCond = firstTimeIndexSchema.pkColumns.map(col => s"${firstTimeTableName}.${col}=${affectFilesTableName}.${col}").mkString(" and ")

    val sqlStr =
      s"""select ${keyCols}, ${firstTimeTableName}.${Roller.beginTimeField}
         |from ${firstTimeTableName}, ${affectFilesTableName}
         |where ${joinCond}""".stripMargin

    // sqlStr=
    // select e._deviceID, e._msgID, e.__beginTime
    // from TempFirstIndexTable as e,
    //      TempAffectedFilesTable as temp
    // where e._deviceID=temp._deviceID and e._msgID = temp._msgID

    sparkSession.sql(sqlStr).collect().foreach(row => {
      val key = firstTimeIndexSchema.getPrimaryKey(row)
      val time = row.getLong(timeFieldIndex)
      firstIndex.put(key, time)
    })

    sparkSession.catalog.dropTempView(firstTimeTableName)
    sparkSession.catalog.dropTempView(affectFilesTableName)

    val time = System.currentTimeMillis() - startTime

    firstIndex
  }

  /**
   * Reads every first-time temp file on the driver with a row reader. The loop has no exit of its
   * own: reading a file ends only through an exception. EOFException counts as the normal end and
   * is the only case that closes the reader; any other Throwable is rethrown wrapped in
   * RuntimeException.
   */
  private def readFirstTimeIndexSlow(tempFiles: List[String], conf: Configuration):
          java.util.HashMap[Row, Roller.TimeStamp] = {
    // preparing the first-time index in driver
    val timeFieldIndex = firstTimeIndexSchema.schema.fieldIndex(Roller.beginTimeField)
    val firstIndex = new java.util.HashMap[Row, Roller.TimeStamp]()

    for (file <- tempFiles) {
      val reader = new EventParquetFileReader(new Path(file), firstTimeIndexSchema.schema, conf)
      try {
        var more = true
        while (more) {
          val row = reader.readInternalRow()
          val key = firstTimeIndexSchema.getPrimaryKey(row)
          val time = row.getLong(timeFieldIndex)
          firstIndex.put(key, time)
        }
      } catch {
        case e: EOFException => {
          reader.close()
        }
        case t: Throwable => throw new RuntimeException(t)
      }
    }
    firstIndex
  }

  /**
   * Retires replaced rows from the affected rolled-up files by writing new bitmaps. Files are
   * grouped per partition value, with the value string heading the group, or otherwise round-robin
   * into at most defaultParallelism groups with a null head; each group is one Spark task. Example
   * without partitioning, five files and defaultParallelism 2: the counter yields 1, 0, 1, 0, 1,
   * so files 1, 3 and 5 form one group and files 2 and 4 the other.
   */
  private def applyUpdates(affectedBlocks: Seq[String], firstIndex: java.util.HashMap[Row, Roller.TimeStamp], currentRollUpSN: Long):
          (List[String], List[String], List[String])  = {

    val startTime = System.currentTimeMillis()
    // applying the first-time index over the affected blocks
    val groupedBlocks: Seq[Seq[String]] = if (needPartition) {
      affectedBlocks.groupBy(pathName => FileNameFormatter.extractPartitionValueString(pathName))
          .map(tuple => tuple._1 +: tuple._2.toSeq).toSeq
    } else {
      var i = 0
      affectedBlocks.groupBy(pathName => {
        i = i + 1
        i % defaultParallelism
      }).map(tuple => { null +: tuple._2.toSeq }).toSeq
    }

    // the new bitmaps, history files and garbage files generated during the groupBy-map
    val currentFilesAccum = new ListAccumulator()
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")

    val historyFilesAccum = new ListAccumulator()
    sparkSession.sparkContext.register(historyFilesAccum, "HistoryFilesAccum")

    val garbageFilesAccum = new ListAccumulator()
    sparkSession.sparkContext.register(garbageFilesAccum, "GarbageFilesAccum")

    // Without time travel only the key columns are needed to test membership in firstIndex, so the
    // reader projects keyTableSchema; full rows are read only when replaced rows must be copied to
    // history.
    val requiredParquetTableSchema:TableSchema = if (needTimeTravel) tableSchema else keyTableSchema

    // numSlices equal to the group count gives each group its own partition, so partition IDs
    // 0..n-1 give each task a distinct history block ID, historyBlockID + partitionId. firstIndex
    // travels to every task inside the closure.
    sparkSession.sparkContext.parallelize(groupedBlocks, groupedBlocks.size)
        .foreach(list => {
          // list in the format of [partition/col/key/Path, currentFile1Path, currentFile2Path, ...]
          // the first one is the partition/col/key/Path, which is optional
          val partitionString = list.head
          val fileList = list.tail
          val ctx = TaskContext.get()
          val partitionId = ctx.partitionId()
          val conf = new Configuration()
          val rowManipulator: RowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, prevTSNFieldIndex)
          val fNameManager = new FileNameFormatter(tableSchema.partitionColumns)
          // The leading dot gives the history file a temporary name, and the reported name drops
          // that dot. A history file is created and reported for every group, even when no row is
          // written to it.
          val historyPath: Path = if (needTimeTravel) new Path(historyDir,
            "." + fNameManager.getFileNameNoSuffix(shardPrefix, historyBlockID + partitionId, currentRollUpSN) + ".parquet")
          else null
          val writerToHistory = if (needTimeTravel) new EventParquetFileWriter(historyPath, tableSchema.schema, conf) else null
          val currentDirPathInWorker = new Path(currentDir)
          val currentFs = currentDirPathInWorker.getFileSystem(conf)
          fileList.foreach(file => {
            val currentPath = new Path(file)
            // pathDiff names the file against currentDir, and that name becomes the key used for
            // this file in currentFilesWBitmaps.
            val currentFileName = FileNameFormatter.pathDiff(currentDirPathInWorker, currentPath)
            val reader = new EventParquetFileReader(currentPath, requiredParquetTableSchema.schema, conf)

            val bitMapPrefix = FileNameFormatter.extractBitmapPrefix(currentPath.getName)
            // The newest bitmap of this file is the input. The output is a new bitmap in the same
            // directory named with the current sequence number, so the previous bitmap file stays
            // in place.
            val currentBitMapPath = findTheLatestBitMap(currentFs, currentPath, bitMapPrefix)

            val bitmapReader = new BitMapReader(currentBitMapPath, currentFs)
            val newBitmapFileName = fNameManager.getBitMapNameFromPrefix(bitMapPrefix, currentRollUpSN)
            val outBitMapPath = new Path(currentPath.getParent, newBitmapFileName)
            val outBitMapName = FileNameFormatter.pathDiff(currentDirPathInWorker, outBitMapPath)
            val bitMapWriter = new OldBitMapWriter(outBitMapPath, currentFs)
            var more = false
            var row: InternalRow = null
            val validPos = new MutableList[Int]()
            var numRowsRemained = 0
            var bitMapEOF: Boolean = false
            do {
              // each loop is for 64 row
              val (eof, l) = bitmapReader.readNextLong()
              // Each bitmap Long covers the next 64 rows of the parquet file; when the bitmap runs
              // out, processing of this file stops.
              if (eof) {
                bitMapEOF = true
              } else {
                BitMap.indexesOfOnes(l, validPos) // validPos is ordered in increasing order
              }
              if (!bitMapEOF) {
                var newL = l
                var p = 0
                // Rows are read in step with the bitmap, and p counts rows consumed in the current
                // 64-row window. Rows with a zero bit are read and skipped. Each set bit's row is
                // tested against firstIndex, and a replaced row gets its bit cleared in newL and,
                // with time travel, a copy in history. Example: bits 0 and 3 set, so row 0 is
                // tested, rows 1 and 2 are skipped, row 3 is tested, and p ends at 4.
                for (i <- validPos.indices) {
                  while (p < validPos(i)) {
                    row = reader.readInternalRow()
                    p += 1
                  }
                  row = reader.readInternalRow()
                  val key = requiredParquetTableSchema.getPrimaryKey(row)
                  if (firstIndex.containsKey(key)) {
                    // replaced
                    newL = Bits64.setZero(newL, p)
                    if (needTimeTravel) {
                      writerToHistory.writeInternalRow(row)
                    }
                  } else {
                    numRowsRemained += 1
                  }
                  p += 1
                }
                // Reads the rest of the window so the next Long starts at the next multiple of 64.
                // A null row stops early at end of file, and p == 0 covers a window with no set
                // bits, where nothing has been read yet.
                while (p < 64 && (row != null || p == 0)) {
                  row = reader.readInternalRow()
                  p += 1
                }
                bitMapWriter.writeLong(newL)
              }
              // The file is finished once the reader has returned null or the bitmap has run out.
              more = (row != null && !bitMapEOF)
            } while (more)
            reader.close()
            bitmapReader.close()
            bitMapWriter.close()
            // The bitmap is reported without its temporary marker, and
            // renameNewFilesAndUpdateCurrentFileList later renames it into place. numRowsRemained
            // counts only rows that were valid before and survive, so a file whose valid rows were
            // all replaced is reported as garbage.
            currentFilesAccum.add(List(currentFileName, FileNameFormatter.removeTemporyName(outBitMapName)))
            if (numRowsRemained == 0) {
              garbageFilesAccum.add(List(currentFileName))
            }
          })
          // Each task closes the file system it opened from its own Configuration.
          currentFs.close()
          if (needTimeTravel) {
            writerToHistory.close()
            historyFilesAccum.add(List(historyPath.getName.substring(1)))
          }
        })
    if (needTimeTravel) {
      // Each group used one history block ID, so the counter advances by the group count.
      historyBlockID += groupedBlocks.size
    }
    val time = System.currentTimeMillis()- startTime
    (currentFilesAccum.value, historyFilesAccum.value, garbageFilesAccum.value)
  }

  /**
   * Variant of applyUpdates with the same grouping, outputs and counter handling. It first scans
   * every row of a file and records the indexes of rows whose key is in firstIndex, then rewrites
   * the newest bitmap word by word, clearing those positions. Rows are tested whether or not their
   * bit is already zero.
   */
  private def applyUpdatesNewButNotSoGood(affectedBlocks: Seq[String], firstIndex: java.util.HashMap[Row, Roller.TimeStamp], currentRollUpSN: Long):
  (List[String], List[String], List[String])  = {

    val startTime = System.currentTimeMillis()
    // applying the first-time index over the affected blocks
    val groupedBlocks: Seq[Seq[String]] = if (needPartition) {
      affectedBlocks.groupBy(pathName => FileNameFormatter.extractPartitionValueString(pathName))
          .map(tuple => tuple._1 +: tuple._2.toSeq).toSeq
    } else {
      var i = 0
      affectedBlocks.groupBy(pathName => {
        i = i + 1
        i % defaultParallelism
      }).map(tuple => { null +: tuple._2.toSeq }).toSeq
    }

    // the new bitmaps, history files and garbage files generated during the groupBy-map
    val currentFilesAccum = new ListAccumulator()
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")

    val historyFilesAccum = new ListAccumulator()
    sparkSession.sparkContext.register(historyFilesAccum, "HistoryFilesAccum")

    val garbageFilesAccum = new ListAccumulator()
    sparkSession.sparkContext.register(garbageFilesAccum, "GarbageFilesAccum")

    val requiredParquetTableSchema:TableSchema = if (needTimeTravel) tableSchema else keyTableSchema

    sparkSession.sparkContext.parallelize(groupedBlocks, groupedBlocks.size)
        .foreach(list => {
          // list in the format of [partition/col/key/Path, currentFile1Path, currentFile2Path, ...]
          // the first one is the partition/col/key/Path, which is optional
          val partitionString = list.head
          val fileList = list.tail
          val ctx = TaskContext.get()
          val partitionId = ctx.partitionId()
          val conf = new Configuration()
          val rowManipulator: RowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, prevTSNFieldIndex)
          val fNameManager = new FileNameFormatter(tableSchema.partitionColumns)
          val historyPath: Path = if (needTimeTravel) new Path(historyDir,
            "." + fNameManager.getFileNameNoSuffix(shardPrefix, historyBlockID + partitionId, currentRollUpSN) + ".parquet")
          else null
          val writerToHistory = if (needTimeTravel) new EventParquetFileWriter(historyPath, tableSchema.schema, conf) else null
          val currentDirPathInWorker = new Path(currentDir)
          val currentFs = currentDirPathInWorker.getFileSystem(conf)
          fileList.foreach(file => {
            val currentPath = new Path(file)
            val currentFileName = FileNameFormatter.pathDiff(currentDirPathInWorker, currentPath)
            val reader = new EventParquetFileReader(currentPath, requiredParquetTableSchema.schema, conf)
            var numRowsRemained = 0
            var rowIndex = 0
            var indexesToSet0 = new ArrayBuffer[Int]()
            // End of file is accepted both as a null row and as an EOFException; any other failure
            // is wrapped in RuntimeException, and the finally block closes the reader in every
            // case.
            try {
              var row: InternalRow = null
              var more = true
              while (more) {
                row = reader.readInternalRow()
                if (row != null) {
                  val key = requiredParquetTableSchema.getPrimaryKey(row)
                  if (firstIndex.containsKey(key)) {
                    // replaced
                    indexesToSet0 += rowIndex
                    if (needTimeTravel) {
                      writerToHistory.writeInternalRow(row)
                    }
                  } else {
                    numRowsRemained += 1
                  }
                  rowIndex += 1
                }
                more = (row != null)
              }
            } catch {
              case ex: EOFException =>
              case th: Throwable => throw new RuntimeException(th)
            } finally {
              reader.close()
            }

            val bitMapPrefix = FileNameFormatter.extractBitmapPrefix(currentPath.getName)
            val currentBitMapPath = findTheLatestBitMap(currentFs, currentPath, bitMapPrefix)

            val bitmapReader = new BitMapReader(currentBitMapPath, currentFs)
            val newBitmapFileName = fNameManager.getBitMapNameFromPrefix(bitMapPrefix, currentRollUpSN)
            val outBitMapPath = new Path(currentPath.getParent, newBitmapFileName)
            val outBitMapName = FileNameFormatter.pathDiff(currentDirPathInWorker, outBitMapPath)
            val bitMapWriter = new OldBitMapWriter(outBitMapPath, currentFs)
            var bitMapEOF: Boolean = false
            var posInBitMap: Int = 0
            var posInIndexes: Int = 0
            while (!bitMapEOF) {
              // each loop is for 64 rows
              val (eof, l) = bitmapReader.readNextLong()
              if (eof) {
                bitMapEOF = true
              }
              var newL = l

              if (!bitMapEOF) {
                // The recorded indexes are ascending, so one pointer walks them: each index below
                // posInBitMap + 64 falls in the current word at bit index - posInBitMap. Example:
                // index 130 is handled with the third word (posInBitMap 128) as bit 2.
                while (posInIndexes < indexesToSet0.length && indexesToSet0(posInIndexes) < posInBitMap + 64) {
                  val p = indexesToSet0(posInIndexes) - posInBitMap
                  newL = Bits64.setZero(newL, p)
                  posInIndexes += 1
                }

                bitMapWriter.writeLong(newL)
                posInBitMap += 64
              }
            }
            bitmapReader.close()
            bitMapWriter.close()
            currentFilesAccum.add(List(currentFileName, FileNameFormatter.removeTemporyName(outBitMapName)))
            if (numRowsRemained == 0) {
              garbageFilesAccum.add(List(currentFileName))
            }
          })
          currentFs.close()
          if (needTimeTravel) {
            writerToHistory.close()
            historyFilesAccum.add(List(historyPath.getName.substring(1)))
          }
        })
    if (needTimeTravel) {
      historyBlockID += groupedBlocks.size
    }
    val time = System.currentTimeMillis()- startTime
    (currentFilesAccum.value, historyFilesAccum.value, garbageFilesAccum.value)
  }

  /**
   * For rows falling into the key/time range replaced by new files, we need to retire them from the current files
   */
  private def retireRecordsFromCurrent(newCurrentFiles: Seq[String], currentRollUpSN: Long, tempFiles: Seq[String]):
          (List[String], List[String], List[String])  = {

    // When no rolled-up file shares a key with this round, or the index comes out empty, nothing
    // is rewritten; the three empty lists then mean no updated bitmaps, no extra history files and
    // no garbage.
    val (affectedBlocks, firstIndex) = findAffectedFilesAndBuildFirstTimeIndex(newCurrentFiles, tempFiles)
    if (affectedBlocks.isEmpty || firstIndex.isEmpty) {
      return (List(), List(), List())
    }
    applyUpdates(affectedBlocks, firstIndex, currentRollUpSN)
  }

  private def retireRecordsFromCurrentOld(newCurrentFiles: Seq[String], currentRollUpSN: Long, tempFiles: Seq[String]):
  (List[String], List[String], List[String])  = {

    // This path passes every candidate block to applyUpdates, not only the blocks holding a
    // matched key, and builds the first-time index from a join with all of them.
    val affectedBlocks = lookupAffectedBlocks(newCurrentFiles, tempFiles)
    if (affectedBlocks.isEmpty) {
      return (List(), List(), List())
    }
    val firstIndex = readFirstTimeIndex(affectedBlocks, tempFiles)
    if (firstIndex.isEmpty) {
      return (List(), List(), List())
    }
    applyUpdates(affectedBlocks, firstIndex, currentRollUpSN)

  }

  /**
    * Record the current rolledup file list into a text file with the name composed of the shard_id and currentRollUpSN.
    * The file records the rolledup files and the last rolledup fileID to start rolling up from next time.
    */
  @throws(classOf[IOException])
  private def writeFileListForRollUp(currentRollUpSN: Long, newFiles: List[String],
                                     groomLowerBound: Long, groomUpperBound: Long,
                                     lastCurrentBlockID: Long, lastHistoryBlockID: Long) : Unit = {
    // Writes the round's file list, overwriting any existing one. Example head: "groomed_range:
    // [0, 63]", "last_current_block_id: 11", "last_history_block_id: 137438953471", the rollup_dir
    // line, then "files total: 5, new: 2". readRolledUpFileList depends on this exact order and
    // spacing.
    val file = new Path(fileListDirPath, fileNameManager.getFileListFileName(shardPrefix, currentRollUpSN))
    val writer = new OutputStreamWriter(fileListDirFs.create(file, true))
    val currentPathPrefix = currentDirPath.toString

    writer.write(s"groomed_range: [${groomLowerBound}, ${groomUpperBound}]\n")
    writer.write(s"last_current_block_id: ${lastCurrentBlockID}\n")
    writer.write(s"last_history_block_id: ${lastHistoryBlockID}\n")
    writer.write(s"rollup_dir: ${currentPathPrefix}\n")
    // The total is the map size, which already includes this round's new files because
    // renameNewFilesAndUpdateCurrentFileList adds them before calling here. The two loops together
    // write that many entry lines when every new parquet name is a map key.
    writer.write(s"files total: ${currentFilesWBitmaps.size}, new: ${newFiles.size/2}\n")

    // In 1st loop, we add the new file to the fileList of currentRollUpSN
    for (i <- newFiles.indices by 2) {
      val parquet = newFiles(i)
      val bitmap = newFiles(i+1)
      writer.write(s"$parquet, $bitmap\n")
    }
    // In 2nd loop, we add the old file, which is not updated, to the fileList of currentRollUpSN
    for ((parquet, bitmap) <- currentFilesWBitmaps) {
      // contains searches the flat list, so map entries for this round's new files are not written
      // a second time.
      if (!newFiles.contains(parquet)) {
        writer.write(s"$parquet, $bitmap\n")
      }
    }

    writer.close()
  }

  /**
   * Populate the HashMap with files generated in the rolledUpSN
   * @param rollupSN the roll-up sequence number
   * @param returnParquetBitmapMap the map used to store the result
   * @return A Tuple composed of lastGroomBlockID, lastCurrentBlockID, lastHistoryBlockID
   */
  @throws(classOf[IOException])
  private def readRolledUpFileList(rollupSN: Long, returnParquetBitmapMap: mutable.HashMap[String, String]):
            (Long, Long, Long) = {
    // Parses the file written by writeFileListForRollUp line by line and fills the given map with
    // parquet-to-bitmap names. If the file is missing, the IOException from open propagates out of
    // the constructor.
    val fname = fileNameManager.getFileListFileName(shardPrefix, rollupSN)
    val path = new Path(fileListDirPath, fname)
    val reader = new BufferedReader(new InputStreamReader(fileListDirFs.open(path)))

    var line: String = null
    line = reader.readLine() // groomed_range
    // Example: "groomed_range: [64, 127]" keeps "64, 127" between '[' and the last character,
    // splits on ", " and returns 127.
    val lastGroomedBlockID = line.substring(line.indexOf('[')+1, line.length-1).split(", ").map(_.toLong).last

    line = reader.readLine() // last_current_block_id
    // Values start two characters after the colon, past ": ", so "last_current_block_id: 11" gives
    // 11.
    val lastCurrentBlockID = line.substring(line.indexOf(':')+2).toLong

    line = reader.readLine() // last_history_block_id
    val lastHistoryBlockID = line.substring(line.indexOf(':')+2).toLong

    line = reader.readLine() // rollup_dir

    line = reader.readLine() // files total
    // Only the total is read, between ": " and the comma: "files total: 5, new: 2" gives 5, the
    // number of entry lines that follow.
    val n = line.substring(line.indexOf(':')+2, line.indexOf(',')).toInt

    for (i <- 0 until n) {
      line = reader.readLine()
      val splitPoint = line.indexOf(", ")
      val parquet = line.substring(0, splitPoint)
      // An entry written with an empty bitmap ends right after ", ", so the split point plus two
      // equals the line length and the bitmap is stored as an empty string.
      if (splitPoint+2 == line.length) {
        returnParquetBitmapMap.put(parquet, "")
      } else {
        returnParquetBitmapMap.put(parquet, line.substring(splitPoint+2))
      }
    }

    reader.close()
    (lastGroomedBlockID, lastCurrentBlockID, lastHistoryBlockID)
  }

  @throws(classOf[IOException])
  private def renameFile(fs: FileSystem, dir: Path, targetName: String): Unit = {
    // Moves the sibling named by FileNameFormatter.addTemporaryName onto the visible target name
    // under dir; an IOException is rethrown as RuntimeException.
    try {
      val targetPath = new Path(dir, targetName)
      fs.rename(new Path(FileNameFormatter.addTemporaryName(targetPath.toString)), targetPath)
    } catch {
      case io: IOException => throw new RuntimeException(io)
    }
  }

  /**
    * Move new rolled-up files from temporary file names to visible file names
    * Update the fileList Information in memory and output the list to a text file
    */
  @throws(classOf[IOException])
  private def renameNewFilesAndUpdateCurrentFileList(currentRollUpSN: Long, newCurrentFiles: List[String],
                                                     updatedCurrentFiles: List[String], garbageFiles: List[String],
                                                     groomLowerBound: Long, groomUpperBound: Long,
                                                     newHistoryFiles: List[String]): Unit  = {

    // build the fileList for the current rolledUpSN
    for (i <- newCurrentFiles.indices by 2) {
      // New files get their parquet renamed and, only when updates are possible, their bitmap too,
      // since no bitmap was written otherwise; both names then enter the map.
      val parquet = newCurrentFiles(i)
      val bitmap = newCurrentFiles(i+1)
      renameFile(currentDirFs, currentDirPath, parquet)
      if (!noUpdate) {
        renameFile(currentDirFs, currentDirPath, bitmap)
      }
      currentFilesWBitmaps.put(parquet, bitmap)
    }

    for (i <- updatedCurrentFiles.indices by 2) {
      // Updated files keep their parquet file. Only the new bitmap is renamed, and it replaces the
      // old bitmap name in the map.
      val parquet = updatedCurrentFiles(i)
      val bitmap = updatedCurrentFiles(i+1)
      if (!noUpdate) {
        renameFile(currentDirFs, currentDirPath, bitmap)
      }
      currentFilesWBitmaps.put(parquet, bitmap)
    }

    // Garbage files leave the map, so the next file list no longer names them; the files
    // themselves stay on disk here.
    garbageFiles.foreach(key => {
      currentFilesWBitmaps.remove(key)
    })

    if (needTimeTravel && !noUpdate) {
      newHistoryFiles.foreach(f => renameFile(historyDirFs, historyDirPath, f))
    }

    // The counters point at the next free ID, so minus one records the last ID used, and the
    // constructor adds one back on restart: currentBlockID 12 is stored as 11 and restored as 12.
    writeFileListForRollUp(currentRollUpSN, newCurrentFiles, groomLowerBound, groomUpperBound, currentBlockID - 1, historyBlockID - 1)
  }

  private def deleteFile(conf: Configuration, file: String): Unit = {
    // Deletes recursively through the file system resolved from the path itself, using the
    // Configuration passed in.
    val path = new Path(file)
    val fs = path.getFileSystem(conf)
    fs.delete(path, true)
  }

  @throws(classOf[IOException])
  @throws(classOf[EventRollUpFatalException])
  def rollUp(): (Int, Long) = {
    try {
      EventContext.startRollerIteration(dbName, tableSchema.tableName, shardID)
      val recentGroomedFiles: Array[String] = detectNewlyGroomedFiles()
      if (recentGroomedFiles.isEmpty) {
        return (shardID, -1)
      }
       //  if files s000000-g000000000000-000000000063.parquet to s000000-g000000000063-000000000063.parquet are to be rolled up,
       //  the groomLowerBound is 0, groomUpperBound is 63
      val groomLowerBound = FileNameFormatter.extractBlockID(recentGroomedFiles.head)
      val groomUpperBound = FileNameFormatter.extractBlockID(recentGroomedFiles.last)

      // Taken only after new files are found, so an idle call leaves the sequence number
      // unchanged.
      val currentRollUpSN = assignCurrentRollUpSN()

      //move groomed data to current directory
      //scan and retire the pre-existing data blocks
      var startTime = System.currentTimeMillis()
      val (tempFiles, newCurrentFiles, historyFiles, newSubDirs) =
        if (needPartition) {
          moveGroomedToOptimizedPartitioned(recentGroomedFiles, currentRollUpSN)
        } else {
          moveGroomedToOptimized(recentGroomedFiles, currentRollUpSN)
        }
      val moveTime = System.currentTimeMillis() - startTime

      startTime = System.currentTimeMillis()
      // Without updates nothing older can be replaced, so new files are renamed and listed
      // directly. Otherwise old rolled-up files are retired first, and the history files from both
      // steps are renamed together.
      if (noUpdate) {
        renameNewFilesAndUpdateCurrentFileList(currentRollUpSN, newCurrentFiles, List(), List(),
          groomLowerBound, groomUpperBound, historyFiles)
      } else {

        val (updatedCurrentFiles, moreHistoryFiles, garbageFiles) =
          retireRecordsFromCurrent(newCurrentFiles, currentRollUpSN, tempFiles)

        renameNewFilesAndUpdateCurrentFileList(currentRollUpSN, newCurrentFiles, updatedCurrentFiles, garbageFiles,
          groomLowerBound, groomUpperBound, historyFiles ++ moreHistoryFiles)
      }
      val updateTime = System.currentTimeMillis() - startTime

      // First-time index files serve only this round and are deleted once the updates have been
      // applied.
      tempFiles.foreach(deleteFile(sparkSession.sparkContext.hadoopConfiguration, _))

      // Each new sub-directory string serves both as the partition spec and as the location under
      // currentDir. newSubDirs is null from the non-partitioned path, hence the null check.
      if (useExternalHiveMetaStore && needPartition && newSubDirs != null && !newSubDirs.isEmpty) {
        newSubDirs.foreach(subdir => {
          sparkSession.sql(
            s"""ALTER TABLE ${hiveDbName}.${tableSchema.tableName}
               |ADD IF NOT EXISTS PARTITION (${subdir})
               |location '${new Path(currentDirPath, subdir).toString}' """.stripMargin)
        })
      }

      // Update the rollup SN in Zookeeper
      tableShard.putRollUpSN(currentRollUpSN)
      // ZooKeeper is updated last, after files are renamed and the file list is written. The
      // constructor restores from the file list named by the sequence number stored there, so a
      // round counts for a restart only once putRollUpSN has run.
      tableShard.putLastRolledTabletID(groomUpperBound)
      (shardID, currentRollUpSN)
    } catch {
      // IO and fatal rollup errors keep their type for the caller; everything else is wrapped so
      // callers see only these two kinds.
      case ex: IOException => throw ex
      case ex: EventRollUpFatalException => throw ex
      case th: Throwable => throw new EventRollUpFatalException(th.getMessage)
    } finally {
      EventContext.endRollerIteration(dbName, tableSchema.tableName, shardID)
    }
  }

}

/**
 * Field names the roller looks up in the table schema: the begin-time column is required whenever
 * updates are allowed, and the previous-TSN column is only passed to RowManipulator. TimeStamp is
 * the Long type of begin times in the first-time index.
 */
object Roller{
  type TimeStamp = Long
  type TSN = Long

  val beginTimeField = "__beginTime"
  val prevTSNField = "__prevRID"
}
