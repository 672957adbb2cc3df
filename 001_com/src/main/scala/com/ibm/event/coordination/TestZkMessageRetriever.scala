/*
 * Test double for ZkMessageRetriever that returns whatever message was last injected for each
 * message type. The retrieve methods ignore their database and table group arguments.
 */
package com.ibm.event.coordination

import com.ibm.event.api.message.EventMessage

class TestZkMessageRetriever extends ZkMessageRetriever {

  private var zkFullMsg: Option[EventMessage.ClientZooKeeperInfo] = None
  private var zkDbMsg: Option[EventMessage.ZKDataBaseMsg] = None
  private var zkTableGroupMsg: Option[EventMessage.ZKTableGroupMsg] = None

  def injectMessage(msg: EventMessage.ClientZooKeeperInfo): Unit = {
    this.zkFullMsg = Some(msg)
  }

  def injectMessage(msg: EventMessage.ZKDataBaseMsg): Unit = {
    this.zkDbMsg = Some(msg)
  }

  def injectMessage(msg: EventMessage.ZKTableGroupMsg): Unit = {
    this.zkTableGroupMsg = Some(msg)
  }

  override def retrieveFullMessage(): EventMessage.ClientZooKeeperInfo = {
    // With nothing injected, an empty built message is returned instead of None.
    this.zkFullMsg.getOrElse(EventMessage.ClientZooKeeperInfo.newBuilder().build())
  }

  override def retrieveDatabaseMessage(databaseName: String): Option[EventMessage.ZKDataBaseMsg] = {
    // Returns None until a database message has been injected.
    this.zkDbMsg
  }

  override def retrieveTablegroupMessage(databaseName: String,
                                         tablegroupID: String): Option[EventMessage.ZKTableGroupMsg] = {
    this.zkTableGroupMsg
  }

}
