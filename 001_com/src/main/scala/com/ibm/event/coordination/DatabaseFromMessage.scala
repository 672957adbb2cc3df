/*
 * Keeps a snapshot of one database's metadata as a protobuf message and serves table groups from
 * it without reading the store. Each table group lookup wraps the matching sub-message in a new
 * TableGroupFromMessage that shares the daemons array. When an ID is missing and a retriever was
 * given, getTableGroup fetches that one table group message once, appends it to the local list and
 * searches again.
 */
package com.ibm.event.coordination

import com.ibm.event.api.message.EventMessage

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

protected class DatabaseFromMessage(val zkMsg: EventMessage.ZKDataBaseMsg,
                                    val daemons: Array[Daemon],
                                    val msgRetriever: Option[ZkMessageRetriever] = None) extends Database {

  /**
   * Mutable copy of the message's table group list, so getTableGroup can append messages fetched
   * later.
   */
  private val tablegroups = asScalaBuffer(this.zkMsg.getTablegroupsList).to[ArrayBuffer]

  override def getName(): String = this.zkMsg.getName

  override def getId(): Long = this.zkMsg.getDbID

  override def getTableGroups(): Array[TableGroup] = {
    tablegroups.map(new TableGroupFromMessage(_, this.daemons)).toArray
  }

  override def getSharedPath(): String = this.zkMsg.getSharedPath

  private def getTableGroupOption(tableGroupID: String,
                                  throwErrorOnNotFound: Boolean): Option[TableGroup] = {
    // The ID is parsed with toInt, so a non-numeric ID throws NumberFormatException before any
    // search, e.g. "7" matches a message whose tablegroupID is 7.
    val tablegroupMsg = tablegroups.find(_.getTablegroupID == tableGroupID.toInt)
    if (tablegroupMsg.isDefined) {
      Some(new TableGroupFromMessage(tablegroupMsg.get, daemons))
    } else if (throwErrorOnNotFound) {
      throw new Exception(s"Could not find tablegroup with ID $tableGroupID")
    } else {
      None
    }
  }

  override def getTableGroup(tableGroupID: String): TableGroup = {
    // Without a retriever a miss throws here; with one, a miss yields None and falls through to
    // the single retry.
    val tablegroup = getTableGroupOption(tableGroupID, this.msgRetriever.isEmpty)
    if (tablegroup.isDefined) return tablegroup.get
    // retry only once
    val retrievedTableGroup = this.msgRetriever.get.retrieveTablegroupMessage(
      this.zkMsg.getName, tableGroupID)
    if (retrievedTableGroup.isDefined) {
      // The appended message persists, so later lookups of the same ID succeed without another
      // retrieval.
      this.tablegroups += retrievedTableGroup.get
    }
    // If retrieval returned None or a message with another ID, this second search throws.
    getTableGroupOption(tableGroupID, throwErrorOnNotFound = true).get
  }

  // TODO: Implement when needed
  override def getTable(tableName: String): Option[Table] = throw new Exception(
    "DatabaseFromMessage::getTable() is not implemented")

}
