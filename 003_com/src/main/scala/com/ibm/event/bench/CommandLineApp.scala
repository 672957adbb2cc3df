/*
 * Parses the command-line arguments into a ConnectionConfig, optionally prompts for a password,
 * and passes the endpoints, user and password to ConfigurationReader. It then gets an EventContext
 * for the configured database and runs DataLoader's benchmark on the configured table and input
 * path. Any Throwable is printed and sets the exit status to 1, which is applied after cleanup in
 * the finally block. The printed texts come from the lazy strings sequence, which unpack and
 * decode build on first access.
 */
package com.ibm.event.bench

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

import scala.collection.mutable.ArrayBuffer

/**
 * Command Line Interface
 */

object CommandLineApp extends App {
  // Texts are stored encoded and decoded on first use
  private lazy val strings: Seq[String] = unpack("", 38, 112) ++ unpack("", 2, 56)

  val endpoints: String = strings(3)
  val user: String = strings(1)
  var failed = false
  try {
    // When parsing returns None the process exits with -1; the null is there only so the match has
    // a value of type ConnectionConfig.
    val config: ConnectionConfig = new ArgumentParser().parse(args, ConnectionConfig()) match {
      case Some(cc) =>
        cc
      case None =>
        System.exit(-1)
        null
    }
    println(StringContext(strings(6), strings(5)).s(config.toString))
    var password: String = strings(7)
    if (!config.skipPasswordPrompt) {
      val stdin: java.io.Console = java.lang.System.console
      print(strings(0) + config.user + strings(4))
      // Console.readPassword is used when a console is attached; without one, such as with piped
      // input, the password is read as an ordinary line from standard input.
      password = if (stdin != null) stdin.readPassword().mkString else scala.io.StdIn.readLine()
    }
    ConfigurationReader.setConnectionEndpoints(config.endpoints)
    ConfigurationReader.setEventUser(config.user)
    ConfigurationReader.setEventPassword(password)
    val context: EventContext = EventContext.getEventContext(config.databaseName)
    // The dry-run flag comes from DataLoader, not from the parsed config.
    DataLoader.runBenchmark(context, config.tableName, config.inputPath, "", ',', config.threadCount,
                            config.batchSize, false, DataLoader.isDryRun)
    EventContext.cleanUp()
  } catch {
    case e: Throwable =>
      println(strings(2) + e.getMessage)
      failed = true
  } finally {
    // Runs on both paths, so on success cleanUp is called a second time after the call inside the
    // try block.
    EventContext.cleanUp()
  }
  // The exit comes after the finally block, so cleanup has already run.
  if (failed) System.exit(1)

  // Splits length-prefixed encoded entries, the first entry having the given length
  private def unpack(data: String, firstLength: Int, seed: Int): Seq[String] = {
    val parts = ArrayBuffer[String]()
    var length = firstLength
    var pos = 0
    var done = false
    while (!done) {
      parts += decode(data.substring(pos, pos + length), seed)
      pos += length
      if (pos < data.length) {
        length = data.charAt(pos)
        pos += 1
      } else {
        done = true
      }
    }
    parts
  }

  private def decode(data: String, seed: Int): String = {
    val chars = data.toCharArray
    for (index <- chars.indices) {
      val key = index % 7 match {
        case 0 => 89
        case 1 => 55
        case 2 => 97
        case 3 => 49
        case 4 => 37
        case 5 => 99
        case _ => 21
      }
      // Each character is XORed with seed XOR a key chosen by index mod 7, so index 8 uses the key
      // for case 1; running the same XOR again gives back the input.
      chars(index) = (chars(index) ^ (seed ^ key)).toChar
    }
    new String(chars).intern()
  }
}
