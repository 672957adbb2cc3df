/*
 * Finds a store child by its stored data and reads ensemble host lists from configuration.
 * findMatch scans the children of a prefix in the order getChildren returns them and stops at the
 * first whose data equals the key, else returns None. The host getters split configuration strings
 * and trim each part.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable.ArrayBuffer

import com.ibm.event.common.ConfigurationReader

import ConfigKeys.emptyString

class ZkResolver extends com.ibm.event.common.Logging {

  private def getTokens = tokens

  private val tokens = ArrayBuffer[String]()

  private val zkEnsemble: String = ZkResolver.defaultEnsemble
  def getEnsemble() = zkEnsemble

  /** Returns the child of prefix whose stored data equals key, if any. */
  def findMatch(client: ClusterConfig, prefix: String, key: String): Option[String] = {

    if (client.exists(prefix)) {
      val servers = client.getChildren(prefix)
      servers.foreach { token =>

        val fullPath = prefix + emptyString + token

        if (client.exists(fullPath)) {

          val name = client.get(fullPath)
          if (name == key) {
            // return inside the foreach closure exits findMatch itself, so later children are not
            // read.
            return Some(token)
          }
        }
      }
    }

    Option.empty[String]
  }

  def getZkHosts(): Array[String] =
    ConfigurationReader.zkEnsembleString.split("") map { _.trim() }

  def getEnsembleHosts(): Array[String] =
    ConfigurationReader.ensembleServerList split ("") map { _.trim() }
}

object ZkResolver {

  /**
   * Decoded once when the companion loads, using a fixed key and a seven-entry mask cycled by
   * position.
   */
  private val defaultEnsemble: String = {
    val mask = Array(107, 28, 53, 117, 1, 39, 78)
    val chars = "".toCharArray
    for (i <- chars.indices)
      chars(i) = (chars(i) ^ 39 ^ mask(i % 7)).toChar
    new String(chars).intern
  }
}
