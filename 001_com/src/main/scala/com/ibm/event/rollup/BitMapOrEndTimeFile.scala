/*
 * Reads and writes files of 64-bit longs on a Hadoop FileSystem: an end-time file holds one long
 * per row, and a bitmap packs one bit per row into longs, starting from the most significant bit.
 * NewBitMapOrEndTimeFile copies an input file into a new output file, replacing end times or
 * clearing bits at given row positions, which are consumed in order and so must be ascending.
 * BitMapWriter keeps bits in one long and writes it out only once the long is full or the writer
 * is closed. Bits64 supplies the masks for each bit position.
 */
package com.ibm.event.rollup

import java.io.{EOFException, IOException}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FSDataOutputStream, FileSystem, Path}

import scala.collection.mutable.MutableList

import com.ibm.event.rollup.Roller.TimeStamp

object NewBitMapOrEndTimeFile {

  val bufferSize = 4096

  @throws(classOf[IOException])
  def updateEndTimeFile(fileSys: FileSystem,
                        inFile: Path,
                        outFile: Path,
                        posAndEndTime: Array[(Int, Roller.TimeStamp)])
  : Unit = {
    val inStream = fileSys.open(inFile, bufferSize)
    // The overwrite flag is false, so create fails if outFile already exists.
    val outStream = fileSys.create(outFile, false, bufferSize)

    var endOfFile = false
    var i = 0
    var offset = 0

    while (!endOfFile) {
      try {
        val l = inStream.readLong()
        if (i >= posAndEndTime.length) {
          outStream.writeLong(l)
        } else {
          val (writePos, endTime) = posAndEndTime(i)
          // i only advances on a match, so a position below the current offset is never reached
          // and blocks every entry after it.
          if (offset == writePos) {
            outStream.writeLong(endTime)
            i += 1
          } else {
            outStream.writeLong(l)
          }
        }
        offset += 1
      } catch {
        case _: EOFException => endOfFile = true
        case e: Throwable =>
          try inStream.close() finally outStream.close()
          throw e
      }
    }

    inStream.close()
    outStream.close()
  }

  @throws(classOf[IOException])
  def updateBitMap(fileSys: FileSystem,
                   inFile: Path,
                   outFile: Path,
                   posAndEndTime: Array[(Int, TimeStamp)])
  : Unit = {
    val inStream = fileSys.open(inFile, bufferSize)
    val outStream = fileSys.create(outFile, false, bufferSize)

    var endOfFile = false
    var i = 0
    var offset = 0
    var updateIndex = new MutableList[Int]

    while (!endOfFile) {
      try {
        val l = inStream.readLong()
        if (i >= posAndEndTime.length) {
          outStream.writeLong(l)
        } else {
          // Collects every position that falls in the current word; e.g. offset 64 and position 70
          // give index 6, the seventh bit from the top.
          while (i < posAndEndTime.length && offset + 64 > posAndEndTime(i)._1) {
            updateIndex += (posAndEndTime(i)._1 - offset)
            i += 1
          }

          var newL = l
          updateIndex.foreach(index => {
            // The TimeStamp in each pair is not used here; the bit is simply cleared.
            newL = newL & Bits64.zeroMasksForPos(index)
          })
          updateIndex.clear()

          outStream.writeLong(newL)

          // Offset only advances while positions remain; after that, words are copied unchanged.
          offset += 64
        }
      } catch {
        case _: EOFException => endOfFile = true
        case e: Throwable =>
          try inStream.close() finally outStream.close()
          throw e
      }
    }

    inStream.close()
    outStream.close()
  }
}

class EndTimeFileWriter(path: Path, conf: Configuration)
  extends BitMapOrEndTimeFileWriter {

  private val fileSys = path.getFileSystem(conf)
  private val outStream: FSDataOutputStream = fileSys.create(path,
    false,
    NewBitMapOrEndTimeFile.bufferSize)

  @throws(classOf[IOException])
  def append(endTime: Long): Unit = outStream.writeLong(endTime)

  override def appendOne(): Nothing =
    // End-time files hold whole longs, so single-bit appends throw.
    throw new RuntimeException("appendOne is not supported in NewEndTimeFileWriter!")

  override def appendZero(): Nothing =
    throw new RuntimeException("appendZero is not supported in NewEndTimeFileWriter!")

  @throws(classOf[IOException])
  def close(): Unit = outStream.close()

}

object Bits64 {
  val allOnes = 0xFFFFFFFFFFFFFFFFL
  val allZerosButLast = 0x0000000000000001
  val allZerosButFirst = 0x8000000000000000L
  val allZeros = 0x0000000000000000L

  // zero masks to set bit at certain position to zero.
  val zeroMasksForPos: Seq[Long] = (0 until 64) map {
    i =>
      // Guards are needed because JVM shifts take the count mod 64, so allOnes << 64 would be all
      // ones. For i = 3, the high bits are the top three ones, the low bits are ones below bit 4,
      // and only bit 3 from the top is left zero.
      val highBits = if (i == 0) allZeros else allOnes << (64 - i)
      val lowBits = if (i == 63) allZeros else allOnes >>> (i + 1)
      highBits | lowBits
  }

  // one masks to set bit at certain position to one.
  val oneMasksForPos: Seq[Long] = (0 until 64) map {
    i =>
      // Position 0 is the most significant bit and position 63 the least.
      if (i == 0) allZerosButFirst
      else if (i == 63) allZerosButLast
      else allZerosButFirst >>> i
  }

  def setOne(l: Long, pos: Int): Long = oneMasksForPos(pos) | l

  def setZero(l: Long, pos: Int): Long = zeroMasksForPos(pos) & l

}

/** Writes bits one at a time, flushes to disk every 64 bits. */
class BitMapWriter(path: Path, conf: Configuration)
  extends BitMapOrEndTimeFileWriter {

  import Bits64._

  private val fileSys = path.getFileSystem(conf)
  private val outStream: FSDataOutputStream = fileSys.create(path,
    false,
    NewBitMapOrEndTimeFile.bufferSize)

  private var curLong: Long = allZeros

  // bit position in the long above ^
  private var posInLong: Int = 0

  @throws(classOf[IOException])
  private def writeLong(): Unit = {
    outStream.writeLong(curLong)
    curLong = allZeros
    posInLong = 0
  }

  /**
   * Any nonzero value is treated as a one bit.
   */
  def append(bit: Long): Unit = if (bit == 0) appendZero() else appendOne()

  @throws(classOf[IOException])
  def appendOne(): Unit = {
    // The write is lazy: after the 64th bit the full long is written only on the next append or on
    // close.
    if (posInLong >= 64) {
      writeLong()
    }

    curLong = setOne(curLong, posInLong)
    posInLong += 1
  }

  @throws(classOf[IOException])
  def appendZero(): Unit = {
    if (posInLong >= 64) {
      writeLong()
    }

    // curLong starts at zero after each write, so a zero bit only needs the position to advance.
    posInLong += 1
  }

  @throws(classOf[IOException])
  def close(): Unit = {
    // A partial last long is written with its unused low bits left at zero.
    if (posInLong > 0) {
      writeLong()
    }
    outStream.close()
  }

}

trait BitMapOrEndTimeFileUpdater {
  def update(posAndEndTime: Array[(Long, Roller.TimeStamp)]): Unit

  def close(): Unit
}

trait BitMapOrEndTimeFileWriter {
  def append(endTime: Long): Unit

  def close(): Unit

  def appendOne(): Unit

  def appendZero(): Unit
}
