/*
 * Looks up coordination entries and reads configured server lists. findEntry checks that a path
 * exists, lists its children and hands each one to a MatchFinder, which signals a hit by throwing
 * a control exception tagged with a per-call key. The server getters split a configuration string
 * and map each piece through a parser that holds a reference back to this coordinator.
 */
package com.ibm.event.coordination

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._
import scala.runtime.NonLocalReturnControl

import com.ibm.event.common.{ ConfigurationReader, Logging }

object EnsembleCoordinator {

  private val DEFAULT_NAME = ""
}

class EnsembleCoordinator extends Logging {

  private val name = EnsembleCoordinator.DEFAULT_NAME

  private val pendingNodes = new ArrayBuffer[String]

  def findEntry(client: CoordinationClient, path: String, nodeIdentifier: String): Option[String] = {

    // MatchFinder ends the search early by throwing NonLocalReturnControl keyed with returnKey
    val returnKey = new AnyRef

    try {

      if (client.exists(path)) {

        val entries = client.children(path)

        entries.foreach(new MatchFinder(this, client, path, nodeIdentifier, returnKey))
      }

      // Reached when the path does not exist or no child matched, since a match leaves the loop by
      // throwing instead.
      None

    } catch {

      // Only the control exception carrying this call's own key is caught; one from any other
      // search keeps propagating, so nested or concurrent lookups cannot steal each other's
      // results.
      case control: NonLocalReturnControl[_] if control.key eq returnKey => control.value.asInstanceOf[Option[String]]
    }

  }

  def getZookeeperServers: Array[String] = {

    ConfigurationReader.zkEnsembleString.split("").map(new ZkServerParser(this))

  }

  def getEnsembleServers: Array[String] = {

    ConfigurationReader.ensembleServerList.split("").map(new EnsembleServerParser(this))
  }

  def getName = name

}
