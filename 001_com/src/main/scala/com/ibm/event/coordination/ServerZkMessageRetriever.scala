package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer

import com.ibm.event.api.EventClient
import com.ibm.event.api.ServerAddress
import com.ibm.event.common.Logging
import com.ibm.event.api.message.EventMessage.ClientZooKeeperInfo
import com.ibm.event.api.message.EventMessage.ZKDataBaseMsg
import com.ibm.event.api.message.EventMessage.ZKTableGroupMsg

/**
 * Retrieves the ZooKeeper metadata by extracting it from a
 * server message.
 *
 * @param serverHostAndPort  Server host and port, as "host:port".
 * @param useClientEndpoints Passed on with the ZooKeeper info request.
 *
 * A warning is logged when the port is the one typically used by ZooKeeper.
 *
 */
class ServerZkMessageRetriever(val serverHostAndPort: String,
                               val useClientEndpoints: Boolean)
                              extends ZkMessageRetriever
                                      with Logging {

  /**
   * lift makes a missing index an Option instead of an exception, so the port can get its own
   * error message. For example, "db1:5555" gives host "db1" and port 5555.
   */
  private val splitServerHostAndPort = (serverHostAndPort.split(":")).lift
  private val serverHostname: String = splitServerHostAndPort(0).get
  private val serverPort: Int =
    // A port part that is not numeric fails in toInt with NumberFormatException. Either way, the
    // object is never built.
    splitServerHostAndPort(1).getOrElse(throw new
         Exception( s"Missing port number:  $serverHostAndPort")).toInt

  def getHostname(): String = serverHostname
  def getPort(): Int = serverPort

  /** Retrieve/update the client configuration message from a remote server */
  override def retrieveFullMessage(): ClientZooKeeperInfo = try {
    val client = EventClient.
                 connect(new ServerAddress(serverHostname, serverPort))
    val msg = try {
      val result = client.requestZooKeeperInfo(serverHostname,
                                               serverPort,
                                               useClientEndpoints)
      // Only the first message of the result is used. An empty result throws here, and the catch
      // below wraps it.
      result.iterator().next()
    } finally {
      client.close()
    }
    if (!msg.hasClientZooKeeperReply())
      throw new Exception("ZooKeeper reply not in request result " + msg)
    msg.getClientZooKeeperReply
  } catch {
    // Every failure is rethrown as a plain Exception that keeps the original as its cause.
    case e: Exception => throw new Exception(
      "Error loading message from coordinator : " + e.getMessage,
      e
    )
  }

  /** Attempt to retrieve message for a single database.
   *
   *  @return Some(message)  If this single database message could be retrieved.
   *  @return None If this single database message does not exist.
   */
  override def retrieveDatabaseMessage(databaseName: String): Option[ZKDataBaseMsg] = {
    // Each call asks the server for the whole message again. Nothing is cached.
    val zkMsg = retrieveFullMessage()
    zkMsg.getDatabasesList.find(x => x.getName == databaseName)
  }

  /** Attempt to retrieve message for a single tablegroupID.
   *
   *  @return Some(message)  If this single tablegroup message could be retrieved.
   *  @return None If this single tablegroup message does not exist.
   */
  override def retrieveTablegroupMessage(databaseName: String
                                         , tablegroupID: String)
  : Option[ZKTableGroupMsg] = {

    val zkMsg = retrieveFullMessage()
    val db = zkMsg.getDatabasesList.find(x => x.getName == databaseName)
    if (db.isDefined) {
      // tablegroupID must parse as an Int. A non-numeric ID throws NumberFormatException, which is
      // not caught here.
      db.get.getTablegroupsList.find(x => x.getTablegroupID == tablegroupID.toInt)
    } else {
      None
    }
  }

  private val TypicalZooKeeperPort = 2181
  // This check runs in the constructor and must stay below TypicalZooKeeperPort. Above it, that
  // val would still read 0 when compared.
  if (serverPort == TypicalZooKeeperPort) {
    logWarning (s"""Port $TypicalZooKeeperPort is typically used for ZooKeeper.
                   |But we are contacting blusparkd directly for ZooKeeper information.
                   |So this could be an indication of a bad setup.""")
  }
}
