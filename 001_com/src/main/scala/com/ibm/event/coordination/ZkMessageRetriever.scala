/*
 * Fetches coordination metadata messages by database name and table group ID; the Option results
 * are None when not found.
 */
package com.ibm.event.coordination

import com.ibm.event.api.message.EventMessage

trait ZkMessageRetriever {
  def retrieveFullMessage(): EventMessage.ClientZooKeeperInfo
  def retrieveDatabaseMessage(databaseName: String): Option[EventMessage.ZKDataBaseMsg]
  def retrieveTablegroupMessage(databaseName: String,
                                tablegroupID: String): Option[EventMessage.ZKTableGroupMsg]
}
