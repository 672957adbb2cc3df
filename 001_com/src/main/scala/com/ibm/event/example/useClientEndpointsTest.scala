/*
 * Sets three frontend endpoints, builds a Manager, and checks that the daemons its coordinator
 * reports, joined as comma-separated host:port, equal the configured string, exiting with status 1
 * otherwise.
 */
package com.ibm.event.example

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.coordination.Manager

import org.apache.log4j.Logger

/**
  * Simple test validating client connection
  */
object useClientEndpointsTest {

  private val logger = Logger.getLogger(getClass.getName)

  def main(args: Array[String]): Unit = {

    val clientEndpoints = "localhost:5555,127.0.0.1:5556,localhost:5557"
    ConfigurationReader.setConnectionEndpoints(clientEndpoints)
    ConfigurationReader.setUseFrontendConnectionEndpoints(true)

    // use these client endpoints to connect
    val manager = new Manager()

    val daemons = manager.getCoordinator().getDaemons()
    var daemonEndpoints = ""
    for (daemon <- daemons) {
      daemonEndpoints += s"${daemon.getHostname()}:${daemon.getPort().toString},"
    }
    println(clientEndpoints)
    println(daemonEndpoints.dropRight(1))
    if (clientEndpoints != daemonEndpoints.dropRight(1)) {
      println("TEST FAILED!!!")
      System.exit(1)
    } else {
      println("TEST SUCCEEDED!!!")
    }
  }
}
