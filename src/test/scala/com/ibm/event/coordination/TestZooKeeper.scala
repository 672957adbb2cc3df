package com.ibm.event.coordination

import java.net.InetSocketAddress
import java.nio.file.Files

import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

/** An in-process ZooKeeper server on 127.0.0.1, on a free port, for the suites. */
class TestZooKeeper {
  private val dir = Files.createTempDirectory("zk").toFile
  private val server = new ZooKeeperServer(dir, dir, 2000)
  private val factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60)
  factory.startup(server)
  val ensemble: String = "127.0.0.1:" + factory.getLocalPort

  def stop(): Unit = {
    factory.shutdown()
    server.shutdown()
  }
}
