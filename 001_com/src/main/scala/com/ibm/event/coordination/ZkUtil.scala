/*
 * Finds the first child node under a ZooKeeper path whose stored data equals a given name, and
 * splits comma-separated ensemble settings from ConfigurationReader into trimmed entries.
 */
package com.ibm.event.coordination

import com.ibm.event.common.{ConfigurationReader, Logging}
import DaemonRegistryImpl._
import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions.asScalaBuffer

class ZkUtil extends Logging {
  private val connectionList: ArrayBuffer[String] = new ArrayBuffer[String]()


  /**
   * Retrieve and return the first child whose data matches the given name.
   * @return Some(child) for the first matching child, None otherwise.
   */
  def getSequentialChild(curator: Curator, path: String, name: String): Option[String] = {
    // A missing path yields None before getChildren is ever called on it.
    if(!curator.hasNode(path)){
      None
    }else{
      val childNodes = curator.getChildren(path)
      childNodes.foreach { childname =>
        val data = curator.getData(path + SEPARATOR + childname)
        // This return leaves the whole method from inside the closure, so only the first match in
        // getChildren order counts.
        if (data == name) return Some(childname)
      }
      None
    }
  }

  def getZKEnsemble(): Array[String] = {
    val zkEnsembleProperty = ConfigurationReader.zkEnsembleString
    // For example, "a:1, b:2" becomes Array("a:1", "b:2").
    zkEnsembleProperty.split(",").map(_.trim)
  }

  def getEnsemble(): Array[String] = {
    val ensembleProperty = ConfigurationReader.ensembleServerList
    ensembleProperty.split(",").map(_.trim)
  }

  val BLUSPARK_PROD_PATH = "/usr/iop/current/bluspark/mobileAdQs/leader.txt"
}
