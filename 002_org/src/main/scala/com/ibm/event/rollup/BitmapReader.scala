package com.ibm.event.rollup

import java.io.EOFException

import org.apache.hadoop.fs.{ FSDataInputStream, FileSystem, Path }

/**
 * Reads a bitmap file sequentially.
 */
private[rollup] class BitmapReader(path: Path, system: FileSystem) {

  /**
   * The input stream, an exhaustion flag and the bit offset reached so far.
   */
  val stream: FSDataInputStream = system.open(path, BitmapCodec.bufferSize)
  var eof = false
  var position = 0

  /**
   * Reads the next bitmap word.
   *
   * @return true if the end of the file has been reached,
   *         and the word itself (0 at the end of the file).
   */
  @throws[EOFException]("If called after the last word has already been read.")
  def readBitmap: (Boolean, BitmapCodec.Word) = {
    if (eof) {
      throw new EOFException(BitmapReader.eofMessage)
    }
    var word: BitmapCodec.Word = 0L
    try {
      word = stream.readLong
    } catch {
      case ex: EOFException => eof = true
    }
    if (!eof) {
      position += 64
    }
    (eof, word)
  }

  /**
   * Indicates whether the end of the file has been reached.
   *
   * @return true if there are no more samples in the file.
   */
  def isExhausted: Boolean = eof

  /**
   * Provides the bit offset that has been reached by reading
   * through the bitmap.
   *
   * @return the number of bits which have been read.
   */
  def getOffset: BitmapCodec.Offset = position

  /**
   * Closes the underlying filesystem stream.
   */
  def close {
    stream.close
  }

}

private[rollup] object BitmapReader {

  /**
   * Decoded message of the end-of-file exception.
   */
  private final val eofMessage = {
    val chars = "".toCharArray
    for (i <- chars.indices) {
      val k = (i % 7) match {
        case 0 => 30
        case 1 => 59
        case 2 => 34
        case 3 => 18
        case 4 => 74
        case 5 => 112
        case _ => 51
      }
      chars(i) = (chars(i) ^ (10 ^ k)).toChar
    }
    new String(chars).intern
  }

}
