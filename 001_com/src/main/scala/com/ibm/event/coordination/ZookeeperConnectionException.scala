package com.ibm.event.coordination

/**
  * Exception to be thrown when the jee coordinator cannot connect to zookeeper
  *
  */
class ZookeeperConnectionException(str: String) extends Exception(str) {
}
