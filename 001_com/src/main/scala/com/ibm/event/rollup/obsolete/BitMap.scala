/*
 * Reads and writes bitmap files as sequences of 64-bit longs on a Hadoop file system, and clears
 * chosen bits by streaming an input file into a new output file. setZeros takes absolute bit
 * positions, while setZerosWithBitCount takes ranks among the set bits and converts them with a
 * private rank-to-position helper. Both expect ascending indexes and stop at end of input.
 * BitMapReader and OldBitMapWriter wrap single streams for callers that work long by long.
 */
package com.ibm.event.rollup.obsolete

import scala.collection.mutable.MutableList

import java.io.EOFException

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, FSDataInputStream, FSDataOutputStream, Path}

import com.ibm.event.rollup.Bits64
import com.ibm.event.rollup.NewBitMapOrEndTimeFile.bufferSize

object BitMap {
  @throws(classOf[java.io.IOException])
  def generateAllOnes(file: Path, n: Int,
    conf: Configuration): Unit = {

    val fileSys: FileSystem = file.getFileSystem(conf)
    val outStream: FSDataOutputStream =
      // Overwrite is false, so creation fails if the file already exists.
      fileSys.create(file, false, bufferSize)
    var i = 0
    while (i < n / 64) {
      outStream.writeLong(Bits64.allOnes)
      i += 1
    }
    val remain: Int = n % 64
    if (remain != 0) {
      // The last partial long keeps only the low remain bits of Bits64.allOnes, moved to the top
      // with zeros below; e.g. n = 70 writes one full long, then one shifted left by 58.
      val last: Long = Bits64.allOnes << (64 - remain)
      outStream.writeLong(last)
    }
    outStream.close
  }

  // the first pos pos is 0
  // return #pos shift left
  private def find2WithBitCount(l: Long, posInL: Int, popCount: Int): Int = {
    // Scans from the bit selected by Bits64.allZerosButLast, shifting right, until it has counted
    // popCount - posInL set bits; the result is 64 minus the shifts taken.
    val bitsToShiftRight = popCount - (posInL + 1)
    var i = 0
    var shiftedL = l
    var numShifts = 0
    while (i <= bitsToShiftRight) {
      if ((shiftedL & Bits64.allZerosButLast) != 0L) i = i + 1
      shiftedL = shiftedL >>> 1
      numShifts += 1
    }
    64 - numShifts
  }

  // the first pos pos is 0
  // return #pos shift left
  private def findWithBitCount(l: Long, posInL: Int, popCount: Int): Int = {
    // Counts set bits at the Bits64.allZerosButFirst position while shifting left and stops at the
    // (posInL+1)-th one, returning that bit's shift count; e.g. set bits at 3 and 7 with posInL 1
    // give 7, and popCount is not read.
    val bitsToShiftLeft = posInL + 1
    var i = 0
    var shiftedL = l
    var numShifts = 0
    do {
      if ((shiftedL & Bits64.allZerosButFirst) != 0L) i = i + 1
      shiftedL = shiftedL << 1
      numShifts += 1
    } while (i < bitsToShiftLeft)
    numShifts - 1
  }

  // the first pos is 0
  // return #pos shift left
  private def findMultipleIndexesWithBitCount(l: Long, posInL: Seq[Int], 
    popCount: Int): Array[Int] = {
    // posInL must hold ascending ranks among the set bits; in one left-shifting pass each slot
    // receives the shift count at which its set bit is reached, e.g. set bits at 2, 5 and 9 with
    // ranks 0 and 2 give 2 and 9.
    assert(posInL.size > 0)
    val ret = new Array[Int](posInL.size)
    var posI = 0
    var bitsToShiftLeft = posInL(posI) + 1
    var i = 0
    var shiftedL = l
    var numShifts = 0
    do {
      if ((shiftedL & Bits64.allZerosButFirst) != 0L) i = i + 1
      if (i == bitsToShiftLeft) {
        ret(posI) = numShifts
        if (posI < posInL.size - 1) {
          posI += 1
          bitsToShiftLeft = posInL(posI) + 1
        }
      }
      shiftedL = shiftedL << 1
      numShifts += 1
    } while (i < bitsToShiftLeft)
    ret
  }

  // return target (as the input target list object)
  def indexesOfOnes(l: Long,
    targetList: MutableList[Int]): MutableList[Int] = {
    // The passed list is cleared and refilled, so a caller can reuse one buffer; positions count
    // shifts from the Bits64.allZerosButFirst bit.
    targetList.clear
    var shiftedL = l
    for (i <- 0 to 63) {
      if ((shiftedL & Bits64.allZerosButFirst) != 0L) {
        targetList += i
      }
      shiftedL = shiftedL << 1
    }
    targetList
  }

  /**
   * indexes are absolute bit positions in ascending order; the long starting at bit i takes those
   * below i + 64 as local positions, e.g. 130 clears local bit 2 of the third long, and longs
   * after the last index are copied unchanged.
   */
  @throws(classOf[java.io.IOException])
  def setZeros(inFile: Path, outFile: Path, indexes: Seq[Int],
    conf: Configuration): Unit = {
    val fileSys = inFile.getFileSystem(conf)

    val inStream = fileSys.open(inFile, bufferSize)
    val outStream = fileSys.create(outFile, false, bufferSize)
    var endOfFile = false

    // position in indexes
    var j = 0

    // position in stream of # of bits
    var i = 0

    var list = new MutableList[Int]
    while (!endOfFile) {
      try {
        val l = inStream.readLong
        if (j >= indexes.size) {
          // indexes are exhausted, dump out the rest
          outStream.writeLong(l)
        } else {
          while (j < indexes.size && i + 64 > indexes(j)) {
            list += indexes(j) - i
            j += 1
          }
          var newL: Long = l
          list.foreach(idx => newL &= Bits64.zeroMasksForPos(idx))
          list.clear
          outStream.writeLong(newL)
          i += 64
        }
      } catch {
        // End of input is detected only through EOFException, which ends the loop so both streams
        // are then closed.
        case e: java.io.EOFException => {
          endOfFile = true
        }
      }
    }
    inStream.close
    outStream.close
  }

  /**
   * Here i counts set bits rather than bits, and each index is a rank among all set bits in the
   * file; e.g. if the first long has 10 ones, rank 12 becomes rank 2 in the second long, which
   * findMultipleIndexesWithBitCount turns into a bit position.
   */
  @throws(classOf[java.io.IOException])
  def setZerosWithBitCount(inFile: Path, outFile: Path,
    indexes: Seq[Int],
    conf: Configuration): Unit = {
    val fileSys = inFile.getFileSystem(conf)

    val inStream = fileSys.open(inFile, bufferSize)
    val outStream = fileSys.create(outFile, false, bufferSize)

    var j = 0
    var i = 0
    var endOfFile = false
    var list = new MutableList[Int]
    while (!endOfFile) {
      try {
        val l = inStream.readLong
        var newL = l
        val onesInL = java.lang.Long.bitCount(l)
        if (j >= indexes.size) {
          // indexes are exhausted, dump out the rest
          outStream.writeLong(newL)
        } else {
          // populate into list the index value wrt this long
          while (j < indexes.size && i + onesInL > indexes(j)) {
            list += indexes(j) - i
            j += 1
          }
          // j is indexed onto the end of the list of indexes or
          // beyond this long
          val indexesInL =
            // Skips the helper when no rank falls in this long, since it asserts a non-empty list.
            if (list.isEmpty) Array.empty[Int]
            else findMultipleIndexesWithBitCount(l, list, onesInL)
          list.clear

          // find the positions in this long, and zero them
          indexesInL.foreach(indexInL =>
            newL &= Bits64.zeroMasksForPos(indexInL))
          outStream.writeLong(newL)
          i += onesInL
        }
      } catch {
        case e: java.io.EOFException => {
          endOfFile = true
        }
      }
    }
    inStream.close
    outStream.close
  }
}

/**
 * Sequential reader that records end of file and the number of bits consumed.
 */
class BitMapReader(path: Path, fileSys: FileSystem) {
  val inStream: FSDataInputStream = fileSys.open(path, bufferSize)
  var endOfFile: Boolean = false
  var numBitsRead: Int = 0

  /**
   * Returns (true, 0) from the read that hits end of file and throws on any later call; each
   * successful read adds 64 to numBitsRead.
   */
  @throws(classOf[java.io.IOException])
  def readNextLong(): (Boolean, Long) = {
    if (endOfFile)
      throw new EOFException("end of file reached!")
    var l: Long = 0L
    try {
      l = inStream.readLong()
    } catch {
      case e: EOFException =>
        endOfFile = true
    }
    if (!endOfFile) numBitsRead += 64
    return (endOfFile, l)
  }

  def eof(): Boolean = endOfFile
  def getNumBitsRead(): Int = numBitsRead

  @throws(classOf[java.io.IOException])
  def close(): Unit = inStream.close
}

/**
 * Writes one long at a time to a new file that must not already exist.
 */
class OldBitMapWriter(path: Path, fileSys: FileSystem) {
  val outStream: FSDataOutputStream = 
    fileSys.create(path, false, bufferSize)

  @throws(classOf[java.io.IOException])
  def writeLong(l: Long) = outStream.writeLong(l)

  @throws(classOf[java.io.IOException])
  def close(): Unit = outStream.close
}
