package com.ibm.event.api

import com.ibm.event.api.message.EventMessage.ReplyMessage

/**
 * The answer of the engine to one request: its error code (0 on success), its error message and
 * the messages it sent.
 */
class EventResult(val errorCode: Int, val errMsg: String, messages: Seq[ReplyMessage]) {
  def iterator(): ResponseQueue = new ResponseQueue(messages)

  override def toString: String = s"EventResult($errorCode, $errMsg, ${messages.size} messages)"
}

/**
 * The messages of a result: the schema message of a query reply, if any, apart; the others in
 * the order the engine sent them.
 */
class ResponseQueue(messages: Seq[ReplyMessage]) {
  private val rest = messages.filterNot(_.isSchema).iterator

  /** The schema message of a query reply, or null when the engine sent none. */
  val getSchemaReturn: ReplyMessage = messages.find(_.isSchema).orNull

  def hasNext: Boolean = rest.hasNext
  def next(): ReplyMessage = rest.next()
  def isAtEnd: Boolean = !rest.hasNext
}
