package com.ibm.event.rollup

import java.io.{EOFException, IOException}

import scala.collection.mutable.MutableList

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._

/**
 * Declaration of bitmap representation and some related constants.
 * Extracted here to share between bitmap reader and writer.
 */
private[rollup] object BitmapCodec {

  /**
   * The byte buffer size to use when opening bitmap files.
   */
  val bufferSize = 4096

  /**
   * In-memory representation of a 64 bit bitmap word.
   */
  type Word = Long

  /**
   * In-memory representation of an offset inside the bitmap.
   * May be used to identify the position of the word that is
   * currently loaded into memory.
   */
  type Offset = Int

  /**
   * All bits set in one word.
   */
  val allOnes = -1L

  /**
   * Single bit at the lowest/rightmost word position.
   */
  val lowestBit = 1L

  /**
   * Single bit at the highest/leftmost word position (the sign bit).
   */
  val highestBit = 1L << 63

  /**
   * No bits set in one word.
   */
  val emptyMask = 0L

  /**
   * Create a new bitmap with the given number of bits in the filesystem.
   * Fails if the file already exists.
   * All created bits will be initialized with the value 1.
   * Processed using 64Bit words (longs).
   *
   * @param path The path of the file to be created
   * @param nBits The number of bits to create
   */
  def createEmptyBitmap(path: Path, nBits: Int)(implicit configuration: Configuration) {
    val fileSystem = path.getFileSystem(configuration)
    val out = fileSystem.create(path, false, bufferSize)
    for (i <- 0 until nBits / 64) {
      out.writeLong(allOnes)
    }
    val remainder = nBits % 64
    try {
      if (remainder != 0) {
        out.writeLong(allOnes << (64 - remainder))
      }
    } catch {
      case e: IOException => throw e
    }
    out.close
  }

  /**
   * Scans the given word, which is the rebased bit-position using the high bit 0
   * (as opposed to the low bit 0 in memory).
   *
   * @param mask The word to scan
   * @param position The current word position relative to the low bit
   * @param searchCount The number of samples (bits with value 1) to skip
   * @return the corrected bit-position for this word (high bit at position 0)
  */
  private def findIndexFromHigh(mask: Word, position: Int, searchCount: Int): Int = {
    val end    = searchCount - (position + 1)
    var count  = 0
    var temp   = mask
    var scan   = 0
    while (count <= end) {
      if ((temp & lowestBit) != 0) {
        count += 1
      }
      temp = temp >>> 1 // zero-fill shift to the right
      scan += 1
    }
    64 - scan
  }

  /**
   * Scans the given word, which is using the conventional memory representation,
   * in which the high bit has position 1<<63 (the "sign bit") and the low bit has position 1.
   *
   * @param mask The word to scan
   * @param position The current word position relative to the low bit (0)
   * @param searchCount The number of samples (bits with value 1) to skip
   * @return the bit-position for this word (sign bit = 0)
   */
    private def findIndexFromLow(mask: Word, position: Int, searchCount: Int): Int = {
    val end    = position + 1
    var count  = 0
    var temp   = mask
    var scan   = 0
    do {
      if ((temp & highestBit) != 0) {
        count += 1
      }
      temp = temp << 1
      scan += 1
    } while (count < end)
    scan - 1
  }

  /**
   * Scans the given word, which is using the conventional memory representation,
   * in which the high bit has position 1<<63 (the "sign bit") and the low bit has position 1.
   *
   * @param mask The word to scan
   * @param searchCounts The number of samples (bits with value 1) to skip
   * @return an array containing the corresponding bit-position for each search count
   */
  private def locateBitPositions(mask: Word, searchCounts: Seq[Int], totalCount: Int): Array[Int] = {
    assert(searchCounts.size > 0)
    val result   = new Array[Int](searchCounts.size)
    var index    = 0
    var end      = searchCounts(index) + 1 // position of index plus one
    var count    = 0
    var temp     = mask
    var scan     = 0
    do {
      if ((temp & highestBit) != 0) {
        count += 1
      }
      if (count == end) {
        result(index) = scan
        if (index < searchCounts.size - 1) {
          index += 1
          end = searchCounts(index) + 1
        }
      }
      temp = temp << 1
      scan += 1
    } while (count < end) // do not scan the 0-tail
    result
  }

  /**
   * Yields the index of each set bit in the given word,
   * where the highest bit has index 0.
   *
   * @param mask The word to scan
   */
  def listSetBits(mask: Word, result: MutableList[Int]): MutableList[Int] = {
    result.clear()
    var temp = mask
    for (i <- 0 until 64) {
      if ((temp & highestBit) != 0) {
        result += i
      }
      temp = temp << 1
    }
    result
  }

  /**
   * The masks necessary to clear all but the lowest bits
   * using a binary-and, one for each bit position.
   */
  val bitMasks: IndexedSeq[Word] = 0.until(64).map {
    p => (1 until 64).foldLeft(1l) {
      (mask: Word, pos: Int) => if (pos > p) mask else {
        val bit = 1l << pos
        mask | bit
      }
    }
  }

  /**
   * Applies a binary-and to the given word and the mask of lower bits according to the "lastCount".
   * @param word The word to use in the operation
   * @param lastCount The index of the mask to apply
   * @return the result of the operation.
   */
  def maskWord(word: Word, lastCount: Int): Word = {
    val mask = bitMasks(lastCount)
    word & mask
  }

  /**
   * Creates a copy of the given bitmap file and drops all 0 bits
   * according to the list of positions that are provided.
   * The bit at position zero always refers to the very first bit.
   *
   * @param input The path of the file to be read
   * @param output The new file (must not exist)
   * @param zeroBits The ascending list of positions of 0 bits in the bitmap.
   */
  def compactBitmapFile(
      input: Path,
      output: Path,
      zeroBits: Seq[Int],
      configuration: Configuration) {
    val fileSystem = input.getFileSystem(configuration)
    val in = fileSystem.open(input, bufferSize)
    val out = fileSystem.create(output, false, bufferSize)
    var eof = false
    var offset = 0 // current bit offset in input, increments of 64
    var zeroBitsIndex = 0 // current index in the zeroBits list
    val nextZeroBits = new MutableList[Int] // list of 0 bits in next word
    while (!eof) {
      try {
        val word = in.readLong
        if (zeroBitsIndex < zeroBits.size) {
          do {
            try {
              // find the next batch of 0 bits to drop
              if (zeroBitsIndex >= zeroBits.size || offset + 64 <= zeroBits(zeroBitsIndex)) {
                // stop this inner loop if the end of the bit vector has been reached
                // or if the next 0 bit position falls outside this word
                eof = true
              }
            } catch {
              case ex: EOFException => throw ex
            }
            if (!eof) {
              // a 0 bit position is inside this word, so add it to the list
              nextZeroBits += (zeroBits(zeroBitsIndex) - offset) // relative to this word
              zeroBitsIndex += 1
            }
          } while (!eof)
          eof = false
          // drop the marked bits from this word
          var newWord = word
          nextZeroBits.foreach { p => newWord = newWord ^ (1l << (63 - p)) }
          nextZeroBits.clear
          out.writeLong(newWord)
          offset += 64
        } else {
          // write the remaining words 1:1, as no more 0 bits are expected
          out.writeLong(word)
        }
      } catch {
        case ex: EOFException => eof = true
      }
    }
    in.close
    out.close
  }

  /**
   * Creates a copy of the given bitmap file and clears the set bits
   * whose ordinal numbers among all set bits are provided.
   *
   * @param input The path of the file to be read
   * @param output The new file (must not exist)
   * @param unusedIds Ascending list of ordinal numbers of set bits in the bitmap.
   * These bits will be cleared in the result.
   */
  def shiftBitmapFile(
      input: Path,
      output: Path,
      unusedIds: Seq[Int],
      configuration: Configuration) {
    val fileSystem = input.getFileSystem(configuration)
    val in = fileSystem.open(input, bufferSize)
    val out = fileSystem.create(output, false, bufferSize)
    var offset = 0 // number of set bits in the words read before
    var eof = false
    var unusedIdsIndex = 0 // current index in the unusedIds list
    val nextZeroBits = new MutableList[Int] // unused ids inside the next word
    while (!eof) {
      try {
        val word = in.readLong
        var newWord = word
        val oldCount = java.lang.Long.bitCount(word)
        if (unusedIdsIndex < unusedIds.size) {
          do {
            try {
              // find the next batch of set bits to clear
              if (unusedIdsIndex >= unusedIds.size || offset + oldCount <= unusedIds(unusedIdsIndex)) {
                // stop this inner loop if the end of the bit vector has been reached
                // or if the next unused id falls outside this word
                eof = true
              }
            } catch {
              case ex: EOFException => throw ex
            }
            if (!eof) {
              // an unused id is inside this word, so add it to the list
              nextZeroBits += (unusedIds(unusedIdsIndex) - offset) // relative to this word
              unusedIdsIndex += 1
            }
          } while (!eof)
          eof = false
          // locate the marked set bits inside this word
          val positions =
            if (nextZeroBits.isEmpty) Array.empty[Int]
            else locateBitPositions(word, nextZeroBits, oldCount)
          nextZeroBits.clear
          // clear the located bits, positions count from the highest bit
          positions.foreach { p => newWord = newWord ^ (1l << (63 - p)) }
          out.writeLong(newWord)
          offset += oldCount
        } else {
          out.writeLong(newWord)
        }
      } catch {
        case ex: EOFException => eof = true
      }
    }
    in.close
    out.close
  }
}
