/*
 * Builds and parses the names of shard files: zero-padded fields of 6 digits for the shard, 12 for
 * the block and 16 for the rollup serial. These are joined as "prefix.tBLOCK.rSERIAL" plus a
 * suffix. The companion object reads the fields back by finding the last ".t" or ".r" and taking
 * that fixed width. It also hides a file by dot-prefixing its last path component and takes
 * relative paths between directories.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row

class FileNameFormatter(partColumnNames:Option[Seq[String]]) extends Serializable {
  /**
   * Cleared and reused by every padding method; each returns a copy through toString.
   */
  val strBuilder = new StringBuilder()

  /**
   * Example: 42 gives "000042".
   */
  def getShardIDString(shardID:Int):String = {
    strBuilder.clear
    val shardStr = shardID.toString
    strBuilder.append("000000")
    strBuilder.replace(6-shardStr.size, 6, shardStr)
    strBuilder.toString
  }
  def getBlockIDString(blockID:Long):String = {
    strBuilder.clear
    strBuilder.append("000000000000")
    val blockIDStr = blockID.toString
    strBuilder.replace(12-blockIDStr.size, 12, blockIDStr)
    strBuilder.toString
  }
  def getRollUpSNString(rollUpSN:Long):String = {
    strBuilder.clear
    strBuilder.append("0000000000000000")
    val rollUpSNStr = rollUpSN.toString
    strBuilder.replace(16-rollUpSNStr.size, 16, rollUpSNStr)
    strBuilder.toString
  }
  def getPartitionString(partKey:Row):String = {
    (0 until partKey.size).map(i => partKey.get(i).toString).mkString(".")
  }

  def getFileListFileName(shardPrefix:String, rollUpSN:Long):String = {
    s"${shardPrefix}.r${getRollUpSNString(rollUpSN)}.filelist"
  }
  def getFileNameNoSuffix(shardPrefix:String, blockID:Long, rollUpSN:Long):String = {
    s"${shardPrefix}.t${getBlockIDString(blockID)}.r${getRollUpSNString(rollUpSN)}"
  }
  def getGroomParquetFileName(shardPrefix:String, blockID:Long):String = {
    s"${shardPrefix}.t${getBlockIDString(blockID)}.parquet"
  }
  /**
   * Example: names Seq("p","q") and key Row(1,"x") give "p=1/q=x".
   */
  def getPartitionDirName(partKey:Row):String = {
    assert(partColumnNames.isDefined)
    val names = partColumnNames.get
    (0 until partKey.size).map(i => names(i) + "=" + partKey.get(i).toString).mkString("/")
  }
  /**
   * Example: "s.t000000000007.r0000000000000003.parquet" with serial 5 gives
   * "s.t000000000007.r0000000000000005.bitmap".
   */
  def getBitMapNameFromParquetName(parquetFile:String, rollUpSN:Long):String = {
    FileNameFormatter.extractBitmapPrefix(parquetFile) + s".r${getRollUpSNString(rollUpSN)}.bitmap"
  }
  def getBitMapNameFromPrefix(prefix:String, rollUpSN:Long):String = {
    prefix + s".r${getRollUpSNString(rollUpSN)}.bitmap"
  }
}

object FileNameFormatter extends Serializable {
  def extractBitmapPrefix(parquetFile:String):String = {
    val i = parquetFile.lastIndexOf(".r")
    parquetFile.substring(0, i)
  }
  def extractPartitionValueString(pathName:String):String = {
    val i = pathName.lastIndexOf("/")
    if (i >= 0) pathName.substring(0, i) else ""
  }
  def extractRollUpSN(fileName:String):Long = {
    val i = fileName.lastIndexOf(".r")
    // Reads exactly the 16 digits written by getRollUpSNString.
    fileName.substring(i+2, i+2+16).toLong
  }
  def extractBlockID(fileName:String):Long = {
    val i = fileName.lastIndexOf(".t")
    fileName.substring(i+2, i+2+12).toLong
  }

  // add/remove temporay file name
  def addTemporaryName(pathStr:String):String = {
    // Example: "a/b/c.parquet" becomes "a/b/.c.parquet"; with no slash, index is -1 and the whole
    // string gets the dot.
    val index = pathStr.lastIndexOf("/")
    // make hidden and to-be-removed file with prefix "."
    pathStr.substring(0, index+1) + "." + pathStr.substring(index+1)
  }
  @throws(classOf[EventFileNameException])
  def removeTemporyName(pathStr:String):String = {
    val index = pathStr.lastIndexOf("/")
    // Reverses addTemporaryName, and rejects a last component that lacks the leading dot.
    if (pathStr(index+1) != '.') {
      throw new EventFileNameException("in removeTemporaryName the input file name has to start with .!")
    }
    pathStr.substring(0, index+1) + pathStr.substring(index+2)
  }
  @throws(classOf[EventFileNameException])
  def pathDiff(ancesterPath:Path, descendantPath:Path):String = {
    val ancester = ancesterPath.toUri.getPath
    val descendant = descendantPath.toUri.getPath
    // The boundary check keeps "/a/bc" from counting as under "/a/b". Example: "/data" and
    // "/data/x/y" give "x/y".
    if (descendant.length < ancester.length ||
        !descendant.startsWith(ancester) ||
        (descendant.length > ancester.length && descendant.charAt(ancester.length) != '/')) {
      throw new EventFileNameException(s"in pathDiff, the $ancester has to be a prefix of $descendant")
    } else {
      descendant.substring(ancester.length+1)
    }
  }
}
