/*
 * Rolls one shard of a table forward: newly groomed Parquet files are read with Spark, rewritten
 * as numbered blocks in the current zone, and published through a per-rollup file list and
 * progress values in the coordination store. Construction resolves coordination state and, if an
 * earlier rollup number exists, reloads that rollup's file list and deletes current-zone files
 * stamped with a later number. Each rollUp call then detects new groomed files, assigns the next
 * rollup number, moves rows on one of four paths (first-writer-wins or last-writer-wins, each with
 * or without partitions), renames the temporary outputs, writes the file list and records
 * progress. The driver-side state carried between calls is lastRollUpSN, currentBlockID,
 * lastSeenGroomedFileName and currentFilesWBitmaps.
 */
package com.ibm.event.rollup

import java.io._
import java.util.logging.Level

import scala.collection.mutable.HashMap
import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import org.apache.hadoop.fs.PathFilter
import org.apache.parquet.hadoop.ParquetOutputCommitter
import org.apache.parquet.hadoop.ParquetRecordReader
import org.apache.spark.TaskContext
import org.apache.spark.sql.execution.datasources.parquet.ibmevent.EventParquetFileWriter
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Encoders, Row}
import org.apache.parquet.Log

import com.ibm.event.api.EventException
import com.ibm.event.catalog.TableSchema
import com.ibm.event.coordination._
import com.ibm.event.oltp.EventContext
import com.ibm.event.rollup.obsolete.EventRollUpFatalException

class Roller(
  sparkSession: SparkSession,
  dbName: String,
  tableSchema: TableSchema,
  shardID: Int,
  groomDir: String,
  currentDir: String,
  fileListDir: String,
  defaultParallelism: Int,
  var needTimeTravel: Boolean,
  usedForFWWOnly: Boolean,
  useExternalHiveMetaStore: Boolean,
  hiveDbName: String,
  rollerTempDir: String = "/tmp"
) extends Serializable with java.io.Closeable with com.ibm.event.common.Logging {
  // Runs first in the constructor, so the log levels are already set when this roller first reads
  // or writes Parquet.
  turnOffNoisyParquetMessages()

  logInfo(s"Starting roller for table $dbName.${tableSchema.tableName} on shard $shardID, " +
      s"abbreviated as Roller[$dbName.${tableSchema.tableName}.$shardID]")

  /**
   * Picks the partitioned or unpartitioned move in rollUp, and is required for registering new
   * partitions in the external metastore.
   */
  private val needPartition: Boolean = tableSchema.partitionColumns.isDefined

  // End times are only produced on the last-writer-wins path, so a first-writer-wins roller cannot
  // travel in time; needTimeTravel is a var only so it can be forced off here.
  if (usedForFWWOnly && needTimeTravel) {
    needTimeTravel = false
    logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
        "since usedForFWWOnly = true, we need to set needTimeTravel = false")
  }

  /**
   * Zero-pads the shard id to six digits after an "s". For shardID 42: replace(6 - 2, 6, "42")
   * turns "000000" into "000042", giving "s000042". Every file this shard owns starts with this
   * prefix.
   */
  private val shardPrefix: String = {
    val strBuilder = new StringBuilder()
    val shardStr = shardID.toString()
    strBuilder.append("000000")
    strBuilder.replace(6 - shardStr.length(), 6, shardStr)
    "s" + strBuilder.toString
  }

  // readSchema is the same as tableSchema.schema, but with column type of long for all
  // TimeStamp columns
  private val readSchema = convertToReadableSchema(tableSchema.schema)

  /**
   * Keeps every field's name, nullability and position and only swaps TimestampType for LongType,
   * so a timestamp column is read as its raw long value.
   */
  private def convertToReadableSchema(cols: StructType) : StructType = {
    StructType(
      cols.map(x => if (x.dataType == TimestampType) StructField(x.name, LongType, x.nullable) else x)
    )
  }

  /**
   * Hadoop paths and file systems stay on the driver; executor code builds its own Configuration
   * and Path from the string directories instead.
   */
  @transient private val groomDirPath = new Path(groomDir)
  @transient private val currentDirPath = new Path(currentDir)
  @transient private val fileListDirPath = new Path(fileListDir)
  @transient private val groomDirFs = groomDirPath.getFileSystem(
    sparkSession.sparkContext.hadoopConfiguration)
  @transient private val currentDirFs = currentDirPath.getFileSystem(
    sparkSession.sparkContext.hadoopConfiguration)
  @transient private val fileListDirFs = fileListDirPath.getFileSystem(
    sparkSession.sparkContext.hadoopConfiguration)

  @transient private val fieldNames = tableSchema.schema.fieldNames
  /**
   * Each index is -1 when the column is absent. The indexes are plain Ints, so they travel to
   * executors, where RowManipulator uses them.
   */
  private val beginTimeFieldIndex = fieldNames.indexOf(Roller.beginTimeField)
  private val prevTSNFieldIndex = fieldNames.indexOf(Roller.prevTSNField)

  /**
   * Schema of the primary-key columns followed by a non-null long begin-time column, with the
   * table's sharding and key columns.
   */
  private val firstTimeIndexSchema = {
    TableSchema("FirstTimeIndex", new StructType(tableSchema.primaryKeySchema.fields :+
      StructField(Roller.beginTimeField, LongType, false)),
      tableSchema.shardingColumns, tableSchema.pkColumns)
  }

  // The last-writer-wins path sorts each key's versions by begin time, so without this column no
  // roller can be built for such a table.
  if (!usedForFWWOnly) {
    if (beginTimeFieldIndex < 0) {
      val msg = s"Roller[$dbName.${tableSchema.tableName}.$shardID], when update is supported, " +
          "the following fields must exist in the schema: " + Roller.beginTimeField + "!"
      logError(msg)
      throw new EventRollUpFatalException(msg)
    }
  }

  /**
   * Builds groom, bitmap and file-list names; it is given the partition columns so partitioned
   * layouts are named accordingly.
   */
  @transient private val fileNameManager = new FileNameFormatter(tableSchema.partitionColumns)

  /**
   * The coordination lookups run in this order: coordinator, database, table, table-group shard.
   * Any failure in one of them aborts construction with an EventRollUpFatalException and a generic
   * message.
   */
  @transient private val zkCoordinator: ZkCoordinator = try {
    (new Manager(new ZkUtil().getZKEnsemble())).getDirectZKCoordinator()
  } catch {
    case e1: Exception =>
      logError((s"Roller[$dbName.${tableSchema.tableName}.$shardID], zookeeper connection failure!"))
      throw new EventRollUpFatalException("Zookeeper connection failure!");
  }

  // get the database info
  @transient private val zkDB: Database = try {
    zkCoordinator.getDatabase(dbName)
  } catch {
    case e1: Exception =>
      logError((s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
          s"cannot get database info from zookeeper! ${e1.getMessage}"))
      throw new EventRollUpFatalException("Cannot get database info from zookeeper!");
  }

  // get the table info wrt a database
  @transient private val zkTable: Table = try {
    // The fatal exception thrown for a missing table is caught by the case below, so callers see
    // only the generic table-info message.
    val tableOption = zkDB.getTable(tableSchema.tableName)
    if (tableOption.isEmpty) {
      throw new EventRollUpFatalException(
        s"Table ${tableSchema.tableName} does not exist in database ${dbName}!");
    }
    tableOption.get
  } catch {
    case e1: Exception =>
      logError((s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
          "cannot get table info from zookeeper!"))
      throw new EventRollUpFatalException("Cannot get table info from zookeeper!");
  }

  // get coordination model related to this shard of the table
  @transient private val tableGroupShard: Shard = try {
    // A missing table group is raised as a RuntimeException, which the catch below turns into the
    // fatal shard-info failure.
    val tableGroupIDOption = zkTable.getTableGroupID()
    if (tableGroupIDOption.isEmpty) {
      val msg = s"Table group does not exist for " +
          s"Table ${tableSchema.tableName} of database ${dbName}!"
      logError(msg)
      throw new RuntimeException(msg)
    }
    zkDB.getTableGroup(tableGroupIDOption.get).getShard(shardID)
  } catch {
    case e1: Exception =>
      logError((s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
          "cannot get table group shard info from zookeeper!"))
      throw new EventRollUpFatalException("Cannot get table group shard info from zookeeper!");
  }

  /**
   * Lazy, but lastRollUpSN forces it during construction. After that it supplies the last tablet
   * ids and receives the persisted progress values at the end of each rollUp.
   */
  @transient private lazy val tableShard: TableShard = try {
    val tableShardOption = zkTable.getTableShard(shardID)
    if (tableShardOption.isEmpty) {
      val msg = s"Shard ${shardID} does not exist in " +
          s"Table ${tableSchema.tableName} of database ${dbName}!"
      logError(msg)
      throw new RuntimeException(msg)
    }
    tableShardOption.get
  } catch {
    case e1: Exception =>
      logError((s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
          s"cannot get table shard info from zookeeper!"))
      throw new EventRollUpFatalException("Cannot get table shard info from zookeeper!");
  }

  /**
   * -1 means no rollup has completed. assignCurrentRollUpSN increments this before any work
   * starts, so the first rollup is numbered 0.
   */
  @throws(classOf[EventRollUpFatalException])
  private var lastRollUpSN: Long = try {
    // get last rollup SN
    val rSNOption = tableShard.getRollUpSN()
    if (rSNOption.isDefined) rSNOption.get else -1L
  } catch {
    case e1: Exception =>
      logError((s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
          "cannot get last rollup sequence number info from zookeeper!"))
      throw new EventRollUpFatalException("Cannot get last rollup sequence number info from zookeeper!");
  }
  logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
      s"last successful roller sequence number is $lastRollUpSN")

  /**
   * Maps each current-zone Parquet name, relative to currentDir, to its bitmap or end-time file
   * name, or to "" when there is none. Each published file list is a full dump of this map.
   */
  @transient private val currentFilesWBitmaps = new HashMap[String, String]
  /**
   * Next unused block id. Each move adds the number of blocks it wrote, and the block id is also
   * encoded in every row TSN.
   */
  private var currentBlockID: Long = 0
  /**
   * The bare prefix compares lower than any longer name that starts with it, so on a first run
   * every groomed file of this shard counts as new.
   */
  @transient private var lastSeenGroomedFileName: String = shardPrefix

  // Resume: the file list of the last recorded rollup restores the map, the next block id and the
  // groom position. Files named with a higher rollup number come from an iteration that was never
  // recorded, and they are removed. Example: with lastRollUpSN = 5, stray files stamped 6 are
  // deleted and the next rollUp redoes number 6.
  if (lastRollUpSN >= 0) {
    logInfo("Roller for shard " + shardID +
        " resumes from a previous failed roller, start cleaning up ...")
    val (lastGroomBlockID, lastCurrentBlockID) =
      readRolledUpFileList(lastRollUpSN, currentFilesWBitmaps)
    currentBlockID = lastCurrentBlockID + 1
    lastSeenGroomedFileName = fileNameManager.getGroomParquetFileName(shardPrefix, lastGroomBlockID)
    deleteObsoleteFiles(currentDirFs, currentDirPath)
  }

  /**
   * Starts as an empty range, because both bounds are equal; detectNewlyGroomedFiles sets the real
   * range before each listing.
   */
  @transient private val groomPathFilter = new GroomPathFilter(shardPrefix,
    lastSeenGroomedFileName, lastSeenGroomedFileName)

  /*
   * get the maximum groomed block id from table shard
   */
  private def getMaxGroomedBlockID (): Long = {
    // Only the first of the last tablet ids counts. -1 (nothing groomed yet) makes
    // detectNewlyGroomedFiles return no files.
    try {
      val lastTabletIDsOtion = tableShard.getLastTabletIDs()

      if (lastTabletIDsOtion.isDefined) lastTabletIDsOtion.get(0) else -1
    } catch {
      case e1: Exception =>
        logError((s"Roller[$dbName.${tableSchema.tableName}.$shardID], " +
            "cannot get last tabletIds info from zookeeper!"))
        throw new EventRollUpFatalException("Cannot get last tabletIds info from zookeeper!");
    }
  }

  private def isObsoleteFile(fName: String): Boolean = {
    // The prefix check keeps files of other shards that share the directory untouched. Only files
    // whose embedded rollup number is above the recorded one qualify.
    fName.startsWith(shardPrefix) && FileNameFormatter.extractRollUpSN(fName) > lastRollUpSN
  }

  /**
   * Walks the whole tree under dirPath, including partition subdirectories, and deletes only
   * files; directories are left in place even when they become empty.
   */
  private def deleteObsoleteFiles(fs: FileSystem, dirPath: Path): Unit = {
    val filesOrDirs = fs.listStatus(dirPath)
    val obsoleteFiles = filesOrDirs.filter(fStatus =>
      !fStatus.isDirectory && isObsoleteFile(fStatus.getPath.getName))
    if (obsoleteFiles.nonEmpty) {
      logInfo("Roller[" + dbName + "." + tableSchema.tableName + "." + shardID +
          "], deleting obsolete files: \n" +
          obsoleteFiles.map(_.getPath.toString).mkString("\n"))
    }
    obsoleteFiles.foreach(fStatus => fs.delete(fStatus.getPath, true))

    val subDirs = filesOrDirs.filter(_.isDirectory)
    subDirs.foreach(fStatus =>
      deleteObsoleteFiles(fs, fStatus.getPath))
  }

  /**
   * Accepts names of this shard strictly after lastSeenFile and up to and including maxGroomFile,
   * comparing with String.compareTo. The file ending the previous range is therefore skipped and
   * the newest announced file is included.
   */
  private class GroomPathFilter(prefix: String, var lastSeenFile: String, var maxGroomFile: String)
      extends PathFilter {
    /**
     * The bounds are mutable so that one filter instance serves every rollUp on this roller.
     */
    def setFileRange(minFile: String, maxFile: String): Unit = {
      lastSeenFile = minFile
      maxGroomFile = maxFile
    }

    override def accept(path: Path) : Boolean = {
      val fName = path.getName
      fName.startsWith(prefix) && fName.compareTo(lastSeenFile) > 0 &&
          fName.compareTo(maxGroomFile) <= 0
    }
  }

  /**
   * disables logging from parquet to avoid flooding the log with innocuous messages.
   */
  private def turnOffNoisyParquetMessages(): Unit = {
    // Each class is loaded first, so its static initialization has already run when its logger is
    // adjusted.
    Class.forName(classOf[Log].getName)
    val parquetLogger = java.util.logging.Logger.getLogger(classOf[Log].getPackage.getName)
    // Drops the Parquet package logger's own handlers and sends its records to the parent handlers
    // instead.
    parquetLogger.getHandlers.foreach(handler => parquetLogger.removeHandler(handler))
    parquetLogger.setUseParentHandlers(true)

    Class.forName(classOf[ParquetOutputCommitter].getName)
    // From here on, the output committer and the record reader log only SEVERE records.
    java.util.logging.Logger.getLogger(classOf[ParquetOutputCommitter].getName).setLevel(Level.SEVERE)

    Class.forName(classOf[ParquetRecordReader[_]].getName)
    java.util.logging.Logger.getLogger(classOf[ParquetRecordReader[_]].getName).setLevel(Level.SEVERE)
  }

  @throws(classOf[IOException])
  @throws(classOf[EventException])
  override def close(): Unit = {
    // Releases the coordination connection and closes all three file systems, so the roller cannot
    // run another rollUp after this.
    zkCoordinator.release
    groomDirFs.close
    currentDirFs.close
    fileListDirFs.close

    currentFilesWBitmaps.clear
  }

  /**
   * Example: lastRollUpSN -1 becomes 0, which is returned. The number is consumed in memory even
   * if the iteration later fails; the coordination store gets it only when rollUp succeeds.
   */
  private def assignCurrentRollUpSN(): Long = {
    lastRollUpSN += 1
    lastRollUpSN
  }

  @throws(classOf[IOException])
  private def detectNewlyGroomedFiles(): Array[String] = {
    // detect the maximum groomed block id in zk
    val maxGroomBlockID = getMaxGroomedBlockID()
    // Nothing has been groomed for this shard yet.
    if (maxGroomBlockID < 0) {
      return Array()
    }

    val maxGroomedFileName = fileNameManager.getGroomParquetFileName(
      shardPrefix, maxGroomBlockID)
    // The newest announced groomed file was already taken by an earlier call.
    if (lastSeenGroomedFileName.compareTo(maxGroomedFileName) >= 0) {
      return Array()
    }

    groomPathFilter.setFileRange(lastSeenGroomedFileName, maxGroomedFileName)
    // The listing is sorted by name, so rollUp can take its groom block bounds from the first and
    // last entries.
    val newFiles = groomDirFs.listStatus(groomDirPath,
      groomPathFilter).map(x => x.getPath).sortWith(_.getName < _.getName)
    // The position moves forward here, before the files are rolled, so later calls on this
    // instance start after them whatever happens to the current iteration.
    if (!newFiles.isEmpty) {
      lastSeenGroomedFileName = newFiles.last.getName
    }
    newFiles.map(_.toString)
  }

  // numbers each distinct partition key of the groomed files
  private def getPartitionKeys(groomedFiles: Array[String]): Map[Row, Int] = {
    val table = sparkSession.read.schema(readSchema).parquet(groomedFiles: _*)
    // The name carries the shard prefix and rollup number, so temp views of rollers for other
    // shards in the same session do not collide.
    val tempName = "RollerPartitionKeysTempTable" + shardPrefix + lastRollUpSN
    table.createOrReplaceTempView(tempName)
    val columnStr = tableSchema.partitionColumns.get.mkString(", ")
    var i = 0
    // GROUP BY yields each distinct combination of partition-column values once; the rows are
    // collected to the driver.
    val keys = sparkSession.sql(s"select $columnStr from $tempName" +
        s" group by $columnStr").collect()
    sparkSession.catalog.dropTempView(tempName)
    // Numbers the keys 0..n-1 in collect order; for keys A, B, C the map is A→0, B→1, C→2. The
    // numbering holds only for this call, and the move methods add currentBlockID to it to get
    // block ids.
    keys.map(shardKey => {
      val ret = (shardKey, i)
      i += 1
      ret
    }).toMap
  }

  private def getUniqueKeys(groomedFiles: Array[String]): Array[Row] = {
    // Collects each distinct primary key to the driver; the result only feeds queryRolledIndex.
    val table = sparkSession.read.schema(readSchema).parquet(groomedFiles: _*)
    val tempName = "RollerUniqueKeysTempTable" + shardPrefix + lastRollUpSN
    table.createOrReplaceTempView(tempName)
    val columnStr = tableSchema.pkColumns.mkString(", ")
    val keys = sparkSession.sql(s"select $columnStr from $tempName" +
        s" group by $columnStr").collect()
    sparkSession.catalog.dropTempView(tempName)
    keys
  }

  // helper to do the actual work on the executor side
  private def moveGroomedFWWHelper(
      iter: Iterator[Row],
      currentRollUpSN: Long,
      currentFilesAccum: ListAccumulator,
      blockID: Long,
      partitionKey: Row
  ): String = {
    // since this is called in the workers, need a local copy :/
    val conf = new Configuration()
    // finalize current file name prefix, and assign corresponding bitmap file name prefix
    val (targetCurrentFileNamePrefix, writerToCurrent, _, newSubDir) =
      // Returns the temporary file prefix, the Parquet writer, a bitmap writer that is not needed
      // here, and the new partition subdirectory or null. Rows are copied unchanged because
      // first-writer-wins keeps no version chain.
      SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
        currentDir, shardPrefix, tableSchema, blockID, currentRollUpSN, partitionKey,
        needTimeTravel, usedForFWWOnly)
    while (iter.hasNext) {
      writerToCurrent.writeRow(iter.next)
    }
    writerToCurrent.close
    // The "" stands in the bitmap slot, so the list stays in parquet/bitmap pairs that the rename
    // and file-list steps walk two at a time.
    currentFilesAccum.add(List(targetCurrentFileNamePrefix + ".parquet", ""))
    newSubDir
  }

  // distribute the files for a partition to executors
  // from groomed files, for each partition, create a list of output parquet files
  private def moveGroomedPartitionedFWW(groomedFiles: Array[String],
      currentRollUpSN: Long) : (List[String], List[String]) = {
    // One output file per partition key. Example: with currentBlockID 10 and three keys, the
    // blocks are 10, 11 and 12, and currentBlockID becomes 13 afterwards.
    val partitionMap = getPartitionKeys(groomedFiles)
    // to collect the created current file list
    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")
    val newSubDirAccum = new ListAccumulator
    sparkSession.sparkContext.register(newSubDirAccum, "NewSubDirsAccum")

    // The groups emit nothing; collect only forces the job so the files get written and the
    // accumulators filled.
    sparkSession.read.schema(readSchema).parquet(groomedFiles: _*).
        groupByKey(tableSchema.getPartitionKeyQuickAndDirty(_))(
        Encoders.row(tableSchema.partitionKeySchema.get)).flatMapGroups((partitionKey, partitionIter) => {
      // partitionMap is built on the driver and shipped in the closure. The Row from
      // getPartitionKeyQuickAndDirty must equal a collected key, or the lookup throws
      // NoSuchElementException in the task.
      val blockID = partitionMap(partitionKey) + currentBlockID
      val newSubDir = moveGroomedFWWHelper(partitionIter, currentRollUpSN, currentFilesAccum,
        blockID, partitionKey)
      if (newSubDir != null)
        newSubDirAccum.add(List(newSubDir))
      Array[Int]().iterator
    })(Encoders.scalaInt).collect
    currentBlockID += partitionMap.size
    // done with the actual data moving -- return the current file list
    (currentFilesAccum.value, newSubDirAccum.value)
  }

  // call alternate multiple output code, even though only single partition, to reuse code
  private def moveGroomedFWW(groomedFiles: Array[String], currentRollUpSN: Long) :
      (List[String], List[String])= {
    // Counts the tasks that ran, and each task writes one block. Example: 3 groomed files with
    // defaultParallelism 8 coalesce to 3 partitions, giving blocks currentBlockID+0 to +2.
    val numNewBlocks = sparkSession.sparkContext.longAccumulator("Number of New Blocks")
    // to collect the created current file list
    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")

    sparkSession.read.schema(readSchema).parquet(groomedFiles: _*).rdd
        .coalesce(Math.min(defaultParallelism, groomedFiles.length)).foreachPartition(iter => {
      numNewBlocks.add(1)
      // Partition ids of the coalesced RDD run from 0, so the block ids of this job are
      // contiguous.
      val blockID: Long = TaskContext.get.partitionId + currentBlockID
      moveGroomedFWWHelper(iter, currentRollUpSN, currentFilesAccum, blockID, null)
    })
    // Unpartitioned moves create no subdirectories, so null is returned in that slot and rollUp
    // checks for it.
    currentBlockID += numNewBlocks.value
    // return
    (currentFilesAccum.value, null)
  }

  // no rolled index yet, so no previous TSNs are known
  private def queryRolledIndex(rows: Array[Row]) : Map[Row, Long] = {
    // With an empty map, every key takes the no-predecessor branch in processKeyGroupLWW. No TSN
    // pairs come back, so applyUpdate runs over an empty list.
    Map()
  }

  /**
   * Writes all versions of one primary key in begin-time order. Each later version points to the
   * row just before it in the same block, and each version gets an end-time or bitmap entry. It
   * returns the next free offset. Example: begin times 5, 9, 7 in block 4 from offset 10 are
   * written as 5, 7, 9 at offsets 10 to 12, with predecessors (4,10) and (4,11) and end times 7,
   * 9, TIME_INFINITY, or bits 0, 0, 1.
   */
  private def processKeyGroupLWW(
      rows: Seq[Row],
      tsnTimeArray: ArrayBuffer[(Roller.TSN, Roller.TimeStamp)],
      keyToTSN: Map[Row, Roller.TSN],
      rowManipulator: RowManipulator,
      writerToCurrent: EventParquetFileWriter,
      btOrEtfWriter: BitMapOrEndTimeFileWriter,
      blockID: Long,
      offset: Int
  ): Int = {
    val sorted = rows.sortWith((x, y) => {
      rowManipulator.getBeginTime(x) < rowManipulator.getBeginTime(y)
    })
    var outOffset: Int = offset

    for (i <- sorted.indices) {
      val row = sorted(i)

      // Only the oldest version can have a predecessor from an earlier rollup. Its TSN is returned
      // with this version's begin time, so applyUpdate can close the older row, or with DUMMY_TIME
      // when time travel is off.
      if (i == 0) {
        // preneighbor processing
        val prevTSN = keyToTSN.get(tableSchema.getPrimaryKey(row))
        if (prevTSN.isDefined) {
          val newRow = rowManipulator.assignPreTSN(row, prevTSN.get)
          writerToCurrent.writeRow(newRow)
          if (needTimeTravel)
            tsnTimeArray.append((prevTSN.get, rowManipulator.getBeginTime(row)))
          else
            tsnTimeArray.append((prevTSN.get, Roller.DUMMY_TIME))
        } else {
          writerToCurrent.writeRow(row)
        }
      } else {
        // build preneighbor
        val prevTSN = TSNFormatter.encodeRollerTSN(blockID, outOffset - 1)
        val newRow = rowManipulator.assignPreTSN(row, prevTSN)
        writerToCurrent.writeRow(newRow)
      }

      // append to the bitmap
      if (i == sorted.size - 1) {
        if (needTimeTravel)
          btOrEtfWriter.append(Roller.TIME_INFINITY)
        else
          btOrEtfWriter.appendOne
      } else {
        // not last, append end time
        if (needTimeTravel)
          btOrEtfWriter.append(rowManipulator.getBeginTime(sorted(i + 1)))
        else
          btOrEtfWriter.appendZero
      }

      // Offsets must follow the order rows reach writerToCurrent, because TSNs encode the position
      // in the file.
      outOffset += 1
    }
    // return
    outOffset
  }

  // LWW and no partitionColumns
  private def moveGroomedLWW(groomedFiles: Array[String], currentRollUpSN: Long,
      keyToTSN: Map[Row, Roller.TSN]) :
      (List[String], List[String], Array[(Roller.TSN, Roller.TimeStamp)]) = {
    val numNewBlocks = sparkSession.sparkContext.longAccumulator("Number of New Blocks")
    // to collect the created current file list
    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")

    // rows with the same pk are now brought to the same partition
    val tsnEndTime = sparkSession.read.schema(readSchema).parquet(groomedFiles: _*).
      groupByKey(tableSchema.getPrimaryKey)(Encoders.row(tableSchema.primaryKeySchema)).flatMapGroups((key, iter) => {
        // flatMapGroups emits each key's rows one group after another. coalesce only concatenates
        // whole partitions, so all rows of a key stay adjacent within one output partition.
        iter  // basically flatten out the list, hence moving equal pks to same partition
    })(Encoders.row(readSchema)).rdd.coalesce(Math.min(defaultParallelism, groomedFiles.length)).
        mapPartitions(partIter => {
      numNewBlocks.add(1)
      val blockID: Long = currentBlockID + TaskContext.get.partitionId

      // Built on the executor because the driver's Hadoop objects are transient.
      val conf = new Configuration()
      val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, prevTSNFieldIndex)
      val (targetCurrentFileNamePrefix, writerToCurrent, btOrEtfWriter, _) =
        SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
          currentDir, shardPrefix, tableSchema, blockID, currentRollUpSN, null,
          needTimeTravel, usedForFWWOnly)

      // Rows are adjacent by key, so a change of key closes the collected group and hands it to
      // processKeyGroupLWW.
      var prePK: Row = null
      val rowGroup = new ArrayBuffer[Row]()
      var offset: Int = 0
      val tsnTimeArray = new ArrayBuffer[(Roller.TSN, Roller.TimeStamp)]
      while (partIter.hasNext) {
        val row = partIter.next
        val pk = tableSchema.getPrimaryKey(row)
        if (prePK == null) {
          prePK = pk
        }
        if (!pk.equals(prePK)) {
          offset =
              processKeyGroupLWW(rowGroup, tsnTimeArray, keyToTSN, rowManipulator,
                writerToCurrent, btOrEtfWriter, blockID, offset)
          rowGroup.clear()
          prePK = pk
        }
        // accumulate rows in the group
        rowGroup += row
      }
      // Writes the final group. A partition with no rows still produces an empty file pair.
      if (rowGroup.nonEmpty) {
        offset = processKeyGroupLWW(rowGroup, tsnTimeArray, keyToTSN, rowManipulator,
          writerToCurrent, btOrEtfWriter, blockID, offset)
      }

      writerToCurrent.close
      btOrEtfWriter.close
      // Time travel stores end times in an .etfile; otherwise the side file is a live-row bitmap.
      val suffix = if (needTimeTravel) ".etfile" else ".bitmap"
      currentFilesAccum.add(List(targetCurrentFileNamePrefix + ".parquet",
        targetCurrentFileNamePrefix + suffix))
      // The TSN pairs of all tasks are collected to the driver for applyUpdate.
      tsnTimeArray.iterator
    }).collect
    currentBlockID += numNewBlocks.value
    // done with the actual data moving -- return the current file list
    (currentFilesAccum.value, null, tsnEndTime)
  }

  // for each partition, create a list of output parquet files
  private def moveGroomedPartitionedLWW(
      groomedFiles: Array[String],
      currentRollUpSN: Long,
      keyToTSN: Map[Row, Roller.TSN]
  ) : (List[String], List[String], Array[(Roller.TSN, Roller.TimeStamp)]) = {
    // One output file per partition key, with block ids assigned as in moveGroomedPartitionedFWW.
    val partitionMap = getPartitionKeys(groomedFiles)
    // to collect the created current file list
    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")
    val newSubDirAccum = new ListAccumulator
    sparkSession.sparkContext.register(newSubDirAccum, "NewSubDirsAccum")

    // rows with the same partition key are brought to the same group
    val tsnEndTime = sparkSession.read.schema(readSchema).parquet(groomedFiles: _*).
      groupByKey(tableSchema.getPartitionKeyQuickAndDirty)(
        Encoders.row(tableSchema.partitionKeySchema.get)).flatMapGroups((partitionKey, partitionIter) => {
      val blockID = partitionMap(partitionKey) + currentBlockID
      val conf = new Configuration()

      // this code is only called on the executor nodes

      // finalize current file name prefix, and assign corresponding bitmap file name prefix
      val (targetCurrentFileNamePrefix, writerToCurrent, btOrEtfWriter, newSubDir) =
        SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
          currentDir, shardPrefix, tableSchema, blockID, currentRollUpSN, partitionKey,
          needTimeTravel, usedForFWWOnly)

      var outOffset: Int = 0
      val tsnTimeArray = new ArrayBuffer[(Roller.TSN, Roller.TimeStamp)]
      val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, prevTSNFieldIndex)

      // Loads the whole partition into memory and groups it by primary key. outOffset carries over
      // between groups so that TSNs stay unique within the file.
      partitionIter.toSeq.groupBy(tableSchema.getPrimaryKey).
          foreach { case (_, pgIter) =>
        outOffset =
          processKeyGroupLWW(pgIter, tsnTimeArray, keyToTSN, rowManipulator,
            writerToCurrent, btOrEtfWriter, blockID, outOffset)
      }

      writerToCurrent.close
      btOrEtfWriter.close
      val suffix = if (needTimeTravel) ".etfile" else ".bitmap"
      currentFilesAccum.add(List(targetCurrentFileNamePrefix + ".parquet",
          targetCurrentFileNamePrefix + suffix))
      if (newSubDir != null)
        newSubDirAccum.add(List(newSubDir))
      tsnTimeArray.iterator
    })(Encoders.tuple(Encoders.scalaLong, Encoders.scalaLong)).collect
    currentBlockID += partitionMap.size
    // done with the actual data moving -- return the current file list
    (currentFilesAccum.value, newSubDirAccum.value, tsnEndTime)
  }

  /**
   * Decodes each TSN into a block id and an offset, groups the (offset, endTime) updates by block,
   * and rewrites one side file per group. It returns pairs of relative Parquet name and new
   * side-file name.
   */
  private def applyUpdate(
      tsnEndTime: Array[(Roller.TSN, Roller.TimeStamp)],
      currentRollUpSN: Long
  ): List[String] = {
    val groupedBlocks: Seq[(String, Array[(Int, Long)])] = tsnEndTime.map( e => {
      val (tsn, endTime) = e
      val (blockID, offset) = TSNFormatter.decodeRollerTSN(tsn)
      (blockID, offset, endTime)
    }).groupBy(_._1).map { case (blockID, array) =>
      val fileName = ""
      (fileName, array.map(x => (x._2, x._3)))
    }.toSeq
    // to collect the current bitmap list
    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")

    // at least one slice, so that an empty update list is accepted
    sparkSession.sparkContext.parallelize(groupedBlocks,
        Math.max(1, Math.min(groupedBlocks.size, defaultParallelism))).foreach{ case (file, updates) => {
      val conf = new Configuration()
      val fNameFormatter = new FileNameFormatter(tableSchema.partitionColumns)
      val currentDirPathInWorker = new Path(currentDir)
      val currentFs = currentDirPathInWorker.getFileSystem(conf)
      val currentPath = new Path(file)
      // file name relative to the current dir
      val currentFileName = FileNameFormatter.pathDiff(currentDirPathInWorker, currentPath)
      val bitMapPrefix = FileNameFormatter.extractBitmapPrefix(currentPath.getName)
      val currentBitMapPath = findTheLatestBitMap(currentFs, currentPath, bitMapPrefix)
      // The new side file is stamped with the current rollup number, so each rollup writes a new
      // version; the latest existing one is only read.
      val newBitmapFileName = fNameFormatter.getBitMapNameFromPrefix(bitMapPrefix, currentRollUpSN)
      val outBitMapPath = new Path(currentPath.getParent, newBitmapFileName)
      val outBitMapName = FileNameFormatter.pathDiff(currentDirPathInWorker, outBitMapPath)

      if (needTimeTravel)
        // update the ET file
        NewBitMapOrEndTimeFile.updateEndTimeFile(currentFs, currentBitMapPath, outBitMapPath, updates)
      else
        // update the bitmap
        NewBitMapOrEndTimeFile.updateBitMap(currentFs, currentBitMapPath, outBitMapPath, updates)
      // The output is written under a temporary name. The name recorded here has that marker
      // removed, because renameNewFilesAndUpdateCurrentFileList renames it later.
      currentFilesAccum.add(List(currentFileName,
        FileNameFormatter.removeTemporyName(outBitMapName)))
    }}
    // the updated bitmap list
    currentFilesAccum.value
  }

  @throws(classOf[IOException])
  private def findTheLatestBitMap(fs: FileSystem, parquetPath: Path,
      bitmapPrefix: String) : Path = {
    val filter = new PathFilter() {
      def accept(path: Path): Boolean = {
        // with time travel the first end times are an .etfile and each update writes a .bitmap
        path.getName.startsWith(bitmapPrefix) &&
            (path.getName.endsWith(".bitmap") || needTimeTravel && path.getName.endsWith(".etfile"))
      }
    }
    // Picks the name that sorts last among the files that match. If none match, last throws.
    val newFiles = fs.listStatus(parquetPath.getParent,
      filter).map(x => x.getPath).sortWith(_.getName < _.getName)
    newFiles.last
  }

  /**
   * Layout: groomed_range, last_current_block_id and rollup_dir lines, then "files total: T, new:
   * K", then T lines of "parquet, bitmap". readRolledUpFileList parses exactly this layout.
   */
  @throws(classOf[IOException])
  private def writeFileListForRollUp(currentRollUpSN: Long, newFiles: List[String],
      groomLowerBound: Long, groomUpperBound: Long, lastCurrentBlockID: Long): Unit = {
    val file = new Path(fileListDirPath,
      fileNameManager.getFileListFileName(shardPrefix, currentRollUpSN))
    // Overwrites any list already present for the same rollup number, for example one left by an
    // iteration that was never recorded.
    val writer = new OutputStreamWriter(fileListDirFs.create(file, true))
    val currentPathPrefix = currentDirPath.toString

    writer.write(s"groomed_range: [$groomLowerBound, $groomUpperBound]\n")
    writer.write(s"last_current_block_id: $lastCurrentBlockID\n")
    writer.write(s"rollup_dir: $currentPathPrefix\n")

    // The map already holds the new files, because the renames happen before this call. The new
    // pairs plus the old entries not among them therefore add up to exactly T lines.
    writer.write(s"files total: ${currentFilesWBitmaps.size}, new: ${newFiles.size / 2}\n")

    // first, write the new files
    for (i <- 0 until newFiles.size by 2) {
      val parquet = newFiles(i)
      val bitmap = newFiles(i + 1)
      writer.write(s"$parquet, $bitmap\n")
    }

    // then write the old ones (not included in the new ones)
    currentFilesWBitmaps.foreach { case (parquet, bitmap) =>
      // Updated files are written here with their new side file, because the renames already
      // replaced the map value.
      if (!newFiles.contains(parquet))
        writer.write(s"$parquet, $bitmap\n")
    }

    writer.close
  }

  @throws(classOf[IOException])
  // returns (lastGroomedBlockID, lastCurrentBlockID) and fills returnParquetBitmapMap
  private def readRolledUpFileList(rollupSN: Long,
      returnParquetBitmapMap: HashMap[String, String]): (Long, Long) = {
    // Example: "groomed_range: [3, 7]" yields 7, "last_current_block_id: 12" yields 12, and "files
    // total: 4, new: 2" yields 4. Then four pair lines follow.
    val fname = fileNameManager.getFileListFileName(shardPrefix, rollupSN)
    val path = new Path(fileListDirPath, fname)
    val reader = new BufferedReader(new InputStreamReader(fileListDirFs.open(path)))
    // the line for covered groom blockIDs
    var line = reader.readLine()
    val lastGroomedBlockID = line.substring(line.indexOf('[') +
        1, line.length() - 1).split(", ").map(str => java.lang.Long.parseLong(str)).last
    // the line containing lastCurrentBlockID
    line = reader.readLine()
    val lastCurrentBlockID = java.lang.Long.parseLong(line.substring(line.indexOf(':') + 2))
    // ignore rollup_dir line
    line = reader.readLine()
    // read in files total: xxx, new: xxx
    // and get the total number of files
    line = reader.readLine()
    val n = Integer.parseInt(line.substring(line.indexOf(':') +
        2, line.indexOf(',')))
    for (i <- 0 until n) {
      // get parquet file name and bitmap
      line = reader.readLine()
      // The split is at the first ", ". A line ending right after it, such as "a.parquet, ", gives
      // an empty bitmap name.
      val splitPoint = line.indexOf(", ")
      val parquet = line.substring(0, splitPoint)
      // in case of only parquet file and no bitmap
      if (splitPoint + 2 == line.length())
        returnParquetBitmapMap.put(parquet, "")
      else
        returnParquetBitmapMap.put(parquet, line.substring(splitPoint + 2))
    }
    reader.close()

    (lastGroomedBlockID, lastCurrentBlockID)
  }

  @throws(classOf[IOException])
  private def renameFile(fs: FileSystem, dir: Path, targetName: String): Unit = {
    try {
      val targetPath = new Path(dir, targetName)
      // The source is the target path with the temporary marker added. An IOException becomes a
      // RuntimeException, which rollUp wraps as a fatal rollup error.
      fs.rename(new Path(FileNameFormatter.addTemporaryName(targetPath.toString)),
        targetPath)
    } catch {
      case e : IOException =>
        throw new RuntimeException(e)
    }
  }

  /**
   * New Parquet files are renamed first, with their side files except for first-writer-wins, then
   * updated side files. The file list is written last, so it names only files that already have
   * their final names.
   */
  @throws(classOf[IOException])
  private def renameNewFilesAndUpdateCurrentFileList(currentRollUpSN: Long,
      newCurrentFiles: List[String], updatedCurrentFiles: List[String], groomLowerBound: Long,
      groomUpperBound: Long): Unit = {
    logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID] with RSN $currentRollUpSN, " +
        "finished the major work of rolling, now renameing the files ...")

    for (i <- 0 until newCurrentFiles.size by 2) {
      val parquet = newCurrentFiles(i)
      val bitmap = newCurrentFiles(i + 1)
      renameFile(currentDirFs, currentDirPath, parquet)
      if (!usedForFWWOnly)
        renameFile(currentDirFs, currentDirPath, bitmap)
      currentFilesWBitmaps.put(parquet, bitmap)
    }
    for (i <- 0 until updatedCurrentFiles.size by 2) {
      val parquet = updatedCurrentFiles(i)
      val bitmap = updatedCurrentFiles(i + 1)
      if (!usedForFWWOnly)
        renameFile(currentDirFs, currentDirPath, bitmap)
      // no need for parquet, since it is an existing parquet! only bitmap needs update!
      currentFilesWBitmaps.put(parquet, bitmap)
    }

    logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID] with RSN $currentRollUpSN, " +
        "publishing the file list ...")
    // currentBlockID - 1 is the last block used. Example: after writing blocks up to 12, the list
    // says 12, and a resume restarts at 13.
    writeFileListForRollUp(currentRollUpSN, newCurrentFiles, groomLowerBound, groomUpperBound,
      currentBlockID - 1)
  }

  /**
   * Returns (shardID, rollup number), or (shardID, -1) if the start was refused or nothing new was
   * groomed. IO and fatal errors pass through; any other Throwable becomes an
   * EventRollUpFatalException. The finally block ends the iteration on every path, including the
   * early returns.
   */
  @throws(classOf[IOException])
  @throws(classOf[EventRollUpFatalException])
  def rollUp(): (Int, Long) = {
    try {
      // start the roller iteration in event context
      val startErr = EventContext.startRollerIteration(dbName, tableSchema.tableName, shardID)
      // check if this roller iteration startup failed
      if (startErr.isDefined) {
        logError("Roller iteration aborted due to start roller failure: " +
            s"${tableSchema.tableName} $shardID")
        return (shardID, -1)
      }

      // Step 1: detect newly groomed files from groomed zone since last roll up
      val recentGroomedFiles = detectNewlyGroomedFiles()
      if (recentGroomedFiles.isEmpty) {
        logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID], no new groomed files " +
            "detected, immediately terminating this roller iteration!")
        return (shardID, -1)
      }
      val startTime = System.currentTimeMillis()

      // Block ids of the first and last sorted groomed files. They go into the file list, and the
      // upper one is persisted as the last rolled tablet.
      val groomLowerBound = FileNameFormatter.extractBlockID(recentGroomedFiles.head)
      val groomUpperBound = FileNameFormatter.extractBlockID(recentGroomedFiles.last)
      // Step 2: assign roll up sequence number on the merged file
      val currentRollUpSN = assignCurrentRollUpSN()
      // Numbers are assigned only once there are new files, so an empty run consumes none.
      logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID] with RSN $currentRollUpSN, " +
          "new groomed files detected, start roller iteration ...")

      // at this point we need to process the record versions in the collection of new files
      // from the groomer and merge them into the current data blocks

      // the new partition subdirectories in current zone
      val newSubDirs: List[String] = if (usedForFWWOnly) {
        logInfo("Rolling for FWW only ...")
        // Step 3 for FWW: move data from groomed zone to current zone
        val (newCurrentFiles, newSubDirs) =
          if (needPartition)
            moveGroomedPartitionedFWW(recentGroomedFiles, currentRollUpSN)
          else
            moveGroomedFWW(recentGroomedFiles, currentRollUpSN)
        // Step 4 for FWW: rename and update the current file list
        renameNewFilesAndUpdateCurrentFileList(currentRollUpSN, newCurrentFiles, List.empty[String],
          groomLowerBound, groomUpperBound)
        newSubDirs
      } else {
        logInfo("Rolling for LWW only ...")
        // Step 3 for LWW:
        // (3.1) lookup key index to get corresponding RIDs
        val keys = getUniqueKeys(recentGroomedFiles)
        val keyToTSN = queryRolledIndex(keys)
        // (3.2) move data from groomed zone to current zone, and out put tsnEndTime array
        val (newCurrentFiles, newSubDirs, tsnEndTime) =
          if (needPartition)
            moveGroomedPartitionedLWW(recentGroomedFiles, currentRollUpSN, keyToTSN)
          else
            moveGroomedLWW(recentGroomedFiles, currentRollUpSN, keyToTSN)
        // (3.3) apply the update to all the block bitmaps by group
        val updatedCurrentFiles = applyUpdate(tsnEndTime, currentRollUpSN)
        // Step 4 for LWW: rename and update the current file list
        renameNewFilesAndUpdateCurrentFileList(currentRollUpSN, newCurrentFiles, updatedCurrentFiles,
          groomLowerBound, groomUpperBound)
        newSubDirs
      }

      // Post step: if external HiveMetaStore is used, update meta store for new files and partitions
      if (useExternalHiveMetaStore && needPartition && newSubDirs != null && !newSubDirs.isEmpty) {
        logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID] with RSN $currentRollUpSN, " +
            "now updating the external meta store ...")
        newSubDirs.foreach(subdir => {
          // Each subdirectory string is used as written, both in the PARTITION clause and as a
          // location under currentDir; IF NOT EXISTS lets a partition that is already registered
          // pass.
          sparkSession.sql(s"ALTER TABLE $hiveDbName.${tableSchema.tableName}\n" +
              s"ADD IF NOT EXISTS PARTITION ($subdir)\n" +
              s"location '${new Path(currentDirPath, subdir).toString}' ".stripMargin)
        })
      }

      // now persist the UPPER groomed block id processed by this roller in this iteration
      tableShard.putRollUpSN(currentRollUpSN)
      // Progress is written only after the file list is published. A restart then sees either this
      // number with its list, or the old number, in which case this iteration's files are deleted
      // as obsolete.
      tableShard.putLastRolledTabletID(groomUpperBound)

      logInfo(s"Roller[$dbName.${tableSchema.tableName}.$shardID] with RSN $currentRollUpSN " +
          s"finished in ${System.currentTimeMillis() - startTime} milliseconds!")

      // roller iteration is running successfully
      (shardID, currentRollUpSN)
    } catch {
      case e1: IOException =>
        throw e1
      case e1: EventRollUpFatalException =>
        throw e1
      case e1: Throwable =>
        throw new EventRollUpFatalException(e1.getMessage)
    } finally {
      // end the roller iteration in event context
      EventContext.endRollerIteration(dbName, tableSchema.tableName, shardID)
    }
  }
}

object Roller extends Serializable {
  type TimeStamp = Long
  type TSN = Long

  /**
   * End time of the live version of a key.
   */
  val TIME_INFINITY = Long.MaxValue
  /**
   * Time placed in TSN pairs when time travel is off.
   */
  val DUMMY_TIME = 1L

  /**
   * Column names the table schema must provide: begin time for ordering versions, and the
   * previous-row TSN that each version is rewritten with.
   */
  val beginTimeField = "__beginTime"
  val prevTSNField = "__prevRID"
}
