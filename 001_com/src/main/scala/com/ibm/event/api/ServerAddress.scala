package com.ibm.event.api

/** The host and port of an engine daemon. */
case class ServerAddress(host: String, port: Int) {
  override def toString: String = s"$host:$port"
}
