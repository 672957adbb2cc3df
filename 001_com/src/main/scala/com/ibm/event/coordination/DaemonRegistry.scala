/*
 * Keeps a ZooKeeper registry of daemons, reached through a Curator wrapper, under the fixed
 * SERVERS path. Each registered daemon gets a sequentially named child holding path, hostname and
 * clientport nodes. A daemon is found by scanning those children for a matching hostname and port.
 * Activation adds an ephemeral leader candidate under SERVERS/__leader whose data is the daemon's
 * sequence name, plus an ephemeral active marker. Deactivation removes both again, and two
 * command-line entry points register a daemon and write out the first active daemon's hostname.
 */
package com.ibm.event.coordination

import java.io.FileWriter

import scala.collection.JavaConversions.asScalaBuffer

trait DaemonRegistry {
  
  def registerDaemon(daemon: String, port: Int, path: String)
  def registerDaemon(daemon: String, port: Int, path: String, id: Int)
  def activateDaemon_(daemon: String, port: Int)
  def deactivateDaemon_(daemon: String, port: Int)
}

class DaemonRegistryImpl(val c: Curator) extends DaemonRegistry {
  import DaemonRegistryImpl._
  private val logger = org.apache.log4j.Logger.getLogger(this.getClass.getName)
  private val curator = c
  
  def getServerPath(): String = {
    SERVERS
  }
  
  /**
   * Scans every leader candidate's data for this daemon's sequence name and returns the first
   * matching candidate path, or null when none matches.
   */
  def getLeaderCandidatePath(dName: String, port: Int): String = {
    val daemonSeqName = getDaemonSeqName(dName, port)
    val parentPath = getServerPath() + SEPARATOR + LEADER
    val children = curator.getChildren(parentPath)
    for(child <- children) {
      val data = curator.getData(parentPath + SEPARATOR + child)
      if(data == daemonSeqName) {
        return parentPath + SEPARATOR + child
      }
    }
    logger.trace("Leader Candidate for daemon %s not found".format(dName))
    null
  }
  
  /**
   * Returns the sequence name (e.g. server0000000003) of the first server child whose hostname and
   * clientport both match; port is compared as its decimal string.
   */
  @throws(classOf[Exception])
  def getDaemonSeqName(daemon: String, port: Int): String = {
    val children = curator.getChildren(getServerPath())
    for(child <- children) {
      val data = curator.getData(getServerPath() + SEPARATOR + 
                    child + SEPARATOR + HOSTNAME)
      if(data == daemon) {
        val data = curator.getData(getServerPath() + SEPARATOR + 
                        child + SEPARATOR + PORT)
        if(data == String.valueOf(port)) {
          return child
        }
      }
    }
    logger.trace("daemon %s not found".format(daemon))
    throw new Exception("daemon %s not found".format(daemon))
  }
  
  /**
   * Throws like getDaemonSeqName when the daemon is not registered.
   */
  def getDaemonPath(daemon: String, port: Int): String = {
    getServerPath() + SEPARATOR + getDaemonSeqName(daemon, port)
  }
  
  /**
   * Creates the server node first, then its three data children; the node is named without an
   * explicit id.
   */
  def registerDaemon(daemon: String, port: Int, path: String) {
    val node =
      curator.createSimulatedSequentialFullPath(getServerPath(), SERVER, EMPTY);
    curator.createNode(node + SEPARATOR + PATH, path);
    curator.createNode(node + SEPARATOR + HOSTNAME, daemon);
    curator.createNode(node + SEPARATOR + PORT, String.valueOf(port));
  }
  
  /**
   * Same layout as the three-argument form, but the id is passed as a string when the server node
   * is created.
   */
  def registerDaemon(daemon: String, port: Int, path: String, id: Int) {
    val node =
      curator.createSimulatedSequentialFullPath(getServerPath(), SERVER, String.valueOf(id));
    curator.createNode(node + SEPARATOR + PATH, path);
    curator.createNode(node + SEPARATOR + HOSTNAME, daemon);
    curator.createNode(node + SEPARATOR + PORT, String.valueOf(port));
  }
  
  /**
   * The sequence name is looked up before the candidate node is created, so an unregistered daemon
   * throws and leaves no node behind.
   */
  def activateDaemon_(daemon: String, port: Int) {
    // add the daemon to leader candidate pool
    val parentPath = getServerPath() + SEPARATOR + LEADER
    curator.createEuphemeralSequentialFullPath(parentPath, LEADER_CANDIDATE,
        getDaemonSeqName(daemon, port));
    // mark the daemon as active
    curator.createEuphemeralNode(getDaemonPath(daemon, port) + ACTIVE, EMPTY);
  }
  
  /**
   * Looks up the candidate by sequence name, so it must run while the daemon is still registered.
   */
  def deactivateDaemon_(daemon: String, port: Int) {
    // remove the daemon from leader candidate pool
    curator.deleteNode(getLeaderCandidatePath(daemon, port));
    // remove daemon active mark
    curator.deleteNode(getDaemonPath(daemon, port) + ACTIVE);
  }
}

object DaemonRegistryImpl {
  val SERVERS = "/ngp/event/d/servers";
  val SERVER = "server";
  val LEADER = "__leader";
  val LEADER_CANDIDATE = "leader_candidate";
  val PATH = "path";
  val HOSTNAME = "hostname";
  val PORT = "clientport";

  // suffix of the znode marking a daemon as active
  val ACTIVE = "/active";
  val SEPARATOR = "/"
  val EMPTY = ""
  
  /**
   * Expects host, port, path and numeric id; Integer.parseInt throws on non-numeric port or id.
   */
  def main(args: Array[String]) {
    if(args.length != 4)
      throw new IllegalArgumentException(
          "Required arguments are: (1) daemon host, (2) Port, (3) daemon path, (4) daemon id");
    val daemonHost = args(0);
    val daemonPort = Integer.parseInt(args(1));
    val daemonPath = args(2);
    val daemonID = Integer.parseInt(args(3));
    // Port 0 is rejected here.
    if(daemonHost == null || daemonPort == 0 || daemonPath == null)
      throw new IllegalArgumentException(
          "daemonHost, daemonPort and daemonPath values cannot be null or 0");
    val coordinator = new Manager(new ZkUtil().getZKEnsemble()).getDirectZKCoordinator();
    try {
      val daemonRegistry = coordinator.getDaemonRegistry();
      daemonRegistry.registerDaemon(daemonHost, daemonPort, daemonPath, daemonID);
      coordinator.printTree();
    } finally {
      // Releases the coordinator even when registration fails.
      coordinator.release();
    }
  }
}

/**
 * Writes the hostname of the first active daemon to the file at BLUSPARK_PROD_PATH.
 */
object LeaderImpl {
  def main (args: Array[String]) {
    val coordinator = new Manager().getCoordinator();
    try {
      val zk = new ZkUtil();
      // FileWriter replaces any existing content; the file is closed before the coordinator is
      // released.
      val out = new FileWriter(zk.BLUSPARK_PROD_PATH);
      try {
        val daemon = coordinator.getFirstActiveDaemon    
        out.write(daemon.getHostname());
      } finally {
        out.close();
      }
    } finally {
      coordinator.release();
    }
  }
}
