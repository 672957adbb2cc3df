/*
 * Entry point that parses the command line into LoadParams, then runs one load. If parsing fails,
 * it exits; otherwise it prints the config, sets connection endpoints from the table name, opens
 * an event context on the input directory and hands the remaining options to LoaderCore.loadFiles.
 * Any exception is printed, and the finally block runs cleanUp after failures too.
 */
package com.ibm.event.loader

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext
import scopt.OptionParser

/**
  * Main class to start the loader application
  */
object LoaderMain extends App {
  val programName: String = decodeLabels(2)
  val programVersion: String = decodeLabels(1)
  val optionParser: OptionParser[LoadParams] = new CommandLineParser()
  val config: LoadParams =
    // Threads, pending batches, separator and verbosity default to LoaderCore values; the null
    // slots keep whatever the parser sets.
    optionParser.parse(args, new LoadParams(null, LoaderCore.getThreadCount,
      LoaderCore.getMaxPendingBatches, null, null, null, LoaderCore.getSeparator, LoaderCore.isVerbose)) match {
      case Some(conf) =>
        conf
      case None =>
        // scalastyle:off regex
        System.exit(-1)
        // System.exit types as Unit, so null lets this branch match LoadParams.
        null
    }

  // Two parts and one argument give label 4, then the config, then label 0.
  println(new StringContext(decodeLabels(4), decodeLabels(0)).s(config.toString))

  // set configured connection end points
  ConfigurationReader.setConnectionEndpoints(config.tableName)

  try {
    val eventContext: EventContext = EventContext.getEventContext(config.inputDir)

    LoaderCore.loadFiles(eventContext, config.headerLine,
      config.filePattern,
      config.separator,
      config.threads,
      config.batchSize,
      config.skipHeader)

    // --- Clean Up ---
    EventContext.cleanUp()

  } catch {
    case e: Exception =>
      println(decodeLabels(3) + e.getMessage)
      e.printStackTrace()
  } finally {
    EventContext.cleanUp()
  }

  /**
   * Same scheme as the helper's decoder, but with five strings, a different key table and
   * different block lengths and XOR values.
   */
  private def decodeLabels: Array[String] = {
    val collectedStrings = new Array[String](5)
    var labelIndex = 0
    var encodedString = ""
    var charModulus: Int = 2
    var position = -1
    var groupXor = 0x1a
    var secondPart = false
    var finished = false
    while (!finished) {
      position += 1
      val chars = encodedString.substring(position, position + charModulus).toCharArray
      var charIndex = 0
      while (charIndex < chars.length) {
        val decodedChar = chars(charIndex) ^ (groupXor ^ (charIndex % 7 match {
          case 0 => 0x11
          case 1 => 0x3d
          case 2 => 0x73
          case 3 => 0x6c
          case 4 => 0x21
          case 5 => 0x73
          case _ => 0x55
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
        charModulus = 11
        position = -1
        groupXor = 0x1d
        secondPart = true
      } else {
        finished = true
      }
    }
    collectedStrings
  }
}
