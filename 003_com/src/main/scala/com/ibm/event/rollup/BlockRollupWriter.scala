package com.ibm.event.rollup

import java.io.EOFException

import scala.collection.mutable.MutableList

import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path

/**
 * This implementation uses block reads and writes to produce file updates.
 */

object BlockRollupWriter {
  private final val blockSize = 4096

  def getBlockSize = blockSize

  def writeValueUpdates(system: FileSystem,
    oldFile: Path,
    newFile: Path,
    tuples: Array[(Int, Long)]) = {

    val inStream = system.open(oldFile, getBlockSize)
    val outStream = system.create(newFile, false, getBlockSize)

    // Process one long at a time.
    var done = false
    var inCursor = 0
    var updateCursor = 0
    while (!done) {
      try {
        val l = inStream.readLong()
        if (updateCursor >= tuples.length) {
          outStream.writeLong(l)
        } else {
          val (position, value) = tuples(updateCursor)
          if (inCursor == position) {
            outStream.writeLong(value)
            updateCursor += 1
          } else {
            outStream.writeLong(l)
          }
        }
        inCursor += 1
      } catch {
        case eofe: EOFException =>
          done = true
      }
    }

    inStream.close()
    outStream.close()
  }

  def writeBitmapUpdates(system: FileSystem,
    oldFile: Path,
    newFile: Path,
    tuples: Array[(Int, Long)]) = {

    val inStream = system.open(oldFile, getBlockSize)
    val outStream = system.create(newFile, false, getBlockSize)

    // Process one long at a time.
    var done = false
    var inCursor = 0
    var updateCursor = 0
    while (!done) {
      try {
        var l = inStream.readLong()
        if (updateCursor < tuples.length) {
          // Process the bitmap one long at a time.
          // Collect bit positions that match the range from
          // inCursor to inCursor + 63
          val low = updateCursor
          while (updateCursor < tuples.length &&
            inCursor + 64 > tuples(updateCursor)._1) {
            updateCursor += 1
          }
          // In the range low to updateCursor are positions that
          // are represented in the current long bitmap.
          val acc = new MutableList[Int]
          var lupdateCursor = low
          while (lupdateCursor < updateCursor) {
            acc += tuples(lupdateCursor)._1 - inCursor
            lupdateCursor += 1
          }

          // acc contains the positions. Insert them.
          val lo = new scala.runtime.LongRef(l)
          acc.foreach(new BitMaskAccumulator(lo))
          l = lo.elem
          acc.clear()

          outStream.writeLong(l)
          inCursor += 64
        } else {
          outStream.writeLong(l)
        }
      } catch {
        case eofe: EOFException =>
          done = true
      }
    }

    inStream.close()
    outStream.close()
  }
}
