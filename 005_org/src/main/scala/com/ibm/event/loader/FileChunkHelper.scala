/*
 * Provides the shared file helpers for the loader: a codec that replaces bad input, a timer, heap
 * figures in MB, and a sizing step that picks how many chunks to load at once. computeParallelism
 * reads the first chunk and the first line of the file (through fileStats) and weighs the chunk's
 * character count against the heap and the core count. Printed labels and the encoding name come
 * from decodeLabels, which rebuilds its strings on every call.
 */
package com.ibm.event.loader

import java.io.File
import java.nio.charset.CodingErrorAction

import scala.io.{Codec, Source}

/**
 * Helpers for sizing and reading large files in chunks.
 */
object FileChunkHelper {

  /**
   * The encoding name is entry 5 of the decoded labels.
   */
  val encoding: String = decodeLabels(5)
  val codec: Codec = Codec(encoding)
  // REPLACE turns bad or unmappable bytes into replacement characters instead of throwing, so one
  // bad line does not stop a read.
  codec.onMalformedInput(CodingErrorAction.REPLACE)
  codec.onUnmappableCharacter(CodingErrorAction.REPLACE)

  /**
   * Because function is by-name, it runs between the two nanoTime reads; for example, 1.5e9 ns
   * gives 1.5 seconds.
   */
  def timeExecution[R](function: => R): (R, Double) = {
    val start = System.nanoTime
    val result = function
    val elapsedSeconds = (System.nanoTime - start) / 1000000000.0
    (result, elapsedSeconds)
  }

  def printMemoryUsage(): Unit = {
    val mb = 1024 * 1024
    val runtime = Runtime.getRuntime
    val labels = decodeLabels
    println(labels(4))
    // Integer division by mb drops the fraction, so 1.9 MB prints as 1.
    println(labels(2) + (runtime.totalMemory - runtime.freeMemory) / mb)
    println(labels(0) + runtime.freeMemory / mb)
    println(labels(1) + runtime.totalMemory / mb)
    println(labels(3) + runtime.maxMemory / mb)
  }

  def maxMemoryMb: Double = {
    math.round(Runtime.getRuntime.maxMemory() / 1024.0 / 1024.0)
  }

  def memoryUsagePercent: Double = {
    // This is used heap over max heap, in MB; for example, 256 used of 1024 gives 25.0.
    100.0 * ((Runtime.getRuntime.totalMemory - Runtime.getRuntime.freeMemory) / 1024.0 / 1024.0) / maxMemoryMb
  }

  def availableMemoryMb: Double = {
    maxMemoryMb
  }

  /**
   * Chunk memory is the character count of the first chunk. For example, with 8 cores, 1024 MB, a
   * 100 MB file and 1,000,000 characters: 0.1 * (1073741824 - 209715200) / 1e6 rounds up to 87,
   * which is capped at 8 / 2 = 4. A file larger than half the memory makes the base negative, so
   * the result drops to 1.
   */
  def computeParallelism(filename: String, chunkSize: Int, availableMemoryMb: Double): Int = {
    val file = new File(filename)
    val source = Source.fromFile(file)(codec)
    lazy val groupedLines = source.getLines().grouped(chunkSize)
    val (avgLineLength, _) = fileStats(file)
    val fileSize = file.length()

    val availableMemory = availableMemoryMb * 1024 * 1024
    // size of the first chunk, in characters
    val chunkMemory: Long =
      if (groupedLines.hasNext) {
        groupedLines.next().asInstanceOf[List[String]].flatMap(_.split("")).map(_.length.toLong).reduce(_ + _)
      } else {
        0L
      }
    val chunkLength = chunkSize * avgLineLength
    val totalChunkCount = math.ceil(fileSize / chunkLength).toInt
    val baseParallelism = availableMemory - (2 * fileSize)
    val memoryConsumptionFactor = 0.1
    val coreCount = Runtime.getRuntime.availableProcessors
    val concurrency = math.max(1.0,
      math.min(coreCount / 2.0, math.ceil(memoryConsumptionFactor * baseParallelism / chunkMemory))).toInt
    source.close()
    concurrency
  }

  /**
   * Only the first line is sampled, so avgLineLength is that line's length; an empty file gives
   * (0.0, 0).
   */
  def fileStats(file: File): (Double, Int) = {
    val source = Source.fromFile(file)(codec)
    var (avgLineLength, tokens) = (0.0d, 0)
    try {
      lazy val lines = source.getLines
      if (lines.hasNext) {
        val line = lines.next()
        avgLineLength = line.size
        tokens = line.split("").size
      }
    } finally {
      source.close()
    }
    (avgLineLength, tokens)
  }

  /**
   * Fills six strings from two encoded blocks. Each chunk's chars are XORed with groupXor and a
   * seven-step key picked by index mod 7. The char after a chunk gives the next chunk's length,
   * and the second block starts with its own length and XOR value.
   */
  private def decodeLabels: Array[String] = {
    val collectedStrings = new Array[String](6)
    var labelIndex = 0
    var encodedString = ""
    var charModulus: Int = 17
    var position = -1
    var groupXor = 32
    var secondPart = false
    var finished = false
    while (!finished) {
      position += 1
      val chars = encodedString.substring(position, position + charModulus).toCharArray
      var charIndex = 0
      while (charIndex < chars.length) {
        val decodedChar = chars(charIndex) ^ (groupXor ^ (charIndex % 7 match {
          case 0 => 0x4b
          case 1 => 0x40
          case 2 => 0x52
          case 3 => 0x3c
          case 4 => 0x38
          case 5 => 0x75
          case _ => 0x15
        }))
        chars(charIndex) = decodedChar.toChar
        charIndex += 1
      }
      collectedStrings(labelIndex) = new String(chars).intern
      labelIndex += 1
      position += charModulus
      if (position < encodedString.length) {
        charModulus = encodedString.charAt(position)
      } else if (!secondPart) {
        // continue with the second encoded block
        encodedString = ""
        charModulus = 10
        position = -1
        groupXor = 0x77
        secondPart = true
      } else {
        finished = true
      }
    }
    collectedStrings
  }
}
