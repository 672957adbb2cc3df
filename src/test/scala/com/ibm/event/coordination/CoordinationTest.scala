/*
 * Checks the ZooKeeper-backed coordination classes against a TestZooKeeper ensemble, which
 * afterAll stops. buildTree clears all data, then registers and activates two daemons and writes
 * database db1 with table group 7. That group has two shards whose replica lists are 1,2 and 2,1.
 * The tests read that tree back and register a daemon through DaemonRegistryImpl.main. They wait
 * for a shard's change callback when its leader's daemon is deactivated, and print and delete the
 * tree. They also add and remove a server, replace a replica list, and store roll-up bookkeeping
 * on a table built by hand.
 */
package com.ibm.event.coordination

import java.io.ByteArrayOutputStream
import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{BeforeAndAfterAll, FlatSpec, Matchers}

import com.ibm.event.common.ConfigurationReader

@RunWith(classOf[JUnitRunner])
class CoordinationTest extends FlatSpec with Matchers with BeforeAndAfterAll {

  private val zooKeeper = new TestZooKeeper
  private val ens = zooKeeper.ensemble

  override def afterAll(): Unit = zooKeeper.stop()

  /** An empty tree, then two active daemons and database db1 with table group 7 of two shards. */
  private def buildTree(): ZkCoordinator = {
    val c = new Manager(Array(ens)).getDirectZKCoordinator()
    // All tests share one ensemble, so each tree is built from empty.
    c.deleteAllData()
    val dr = c.getDaemonRegistry()
    val sr = c.getShardRegistry()
    dr.registerDaemon("hostA", 5551, "/pathA", 1)
    dr.registerDaemon("hostB", 5552, "/pathB", 2)
    dr.activateDaemon_("hostA", 5551)
    dr.activateDaemon_("hostB", 5552)
    sr.addDatabase("/shared/db1", "db1")
    sr.addTableGroup("db1", "7")
    sr.addTotalNodes("db1", "7", 2)
    sr.addShard("db1", "7", "0")
    sr.addShard("db1", "7", "1")
    // Replica lists go to shards 0 and 1 in the order written. The leaders read back are hostA and
    // hostB, which are daemons 1 and 2, the first entries of these lists.
    sr.addShardReplica("db1", "7", Array(1, 2))
    sr.addShardReplica("db1", "7", Array(2, 1))
    c
  }

  "The direct ZooKeeper coordinator" should "read back what the registries wrote" in {
    val c = buildTree()
    c.getDatabases().map(_.getName()) shouldBe Array("db1")
    val db = c.getDatabase("db1")
    db.getSharedPath() shouldBe "/shared/db1"
    db.getTableGroups().map(_.getName) shouldBe Array("7")
    val tg = db.getTableGroup("7")
    tg.getShardCount() shouldBe 2
    tg.getShards.map(_.getLeader().getHostname()) shouldBe Array("hostA", "hostB")
    // Replica order is kept as written: shard 1 was given 2 then 1.
    tg.getShard(1).getReplicas().map(_.getId()) shouldBe Seq(2, 1)
    // Sorted so the comparison does not depend on the order in which daemons are read back.
    c.getDaemons().map(d => (d.getHostname(), d.getPort(), d.getId())).sorted shouldBe
      Array(("hostA", 5551, 1), ("hostB", 5552, 2))
    c.release()
  }

  "DaemonRegistryImpl" should "register a daemon from its command line, then activate and deactivate it" in {
    new Manager(Array(ens)).getDirectZKCoordinator().deleteAllData()
    val saved = ConfigurationReader.zkEnsembleString
    // main takes the ensemble from ConfigurationReader, so the reader is pointed at the test
    // ensemble and restored in finally, even if main throws.
    ConfigurationReader.setZkConnectionEndpoints(ens)
    try DaemonRegistryImpl.main(Array("hostC", "5553", "/pathC", "3"))
    finally ConfigurationReader.setZkConnectionEndpoints(saved)
    val c = new Manager(Array(ens)).getDirectZKCoordinator()
    val d = c.getDaemons().find(_.getId() == 3).get
    (d.getHostname(), d.getPort(), d.getDPath(), d.isActive()) shouldBe ("hostC", 5553, "/pathC", false)
    c.getDaemonRegistry().activateDaemon_("hostC", 5553)
    c.getFirstActiveDaemon().getId() shouldBe 3
    c.getDaemonRegistry().deactivateDaemon_("hostC", 5553)
    d.isActive() shouldBe false
    c.release()
  }

  "A shard" should "tell its ChangeListener when its leader goes down; printTree and deleteAllData act on the tree" in {
    val c = buildTree()
    val shard = c.getDatabase("db1").getTableGroup("7").getShard(0)
    val changed = new CountDownLatch(1)
    shard.registerCallback(new ChangeListener {
      override def shardChanged(s: Shard): Unit = changed.countDown()
    })
    c.getDaemonRegistry().deactivateDaemon_("hostA", 5551)
    // Deactivating hostA, the leader of shard 0, must fire the callback within ten seconds, after
    // which getLeader is expected to throw.
    changed.await(10, TimeUnit.SECONDS) shouldBe true
    an[Exception] should be thrownBy shard.getLeader()
    val out = new ByteArrayOutputStream()
    // printTree writes to Console, so Console.withOut captures its output for the check below.
    Console.withOut(out)(c.printTree())
    out.toString should include("/ngp/event/d/servers/server1 [1]")
    c.deleteAllData()
    c.getDatabases() shouldBe empty
    c.release()
  }

  "The registries and the database" should "remove a server, update one shard's replicas, find no table, keep roll-up bookkeeping" in {
    val c = buildTree()
    val sr = c.getShardRegistry()
    val db = c.getDatabase("db1")
    val server = db.asInstanceOf[DatabaseImpl].dbNamespace + "/tablegroups/tablegroup7/shards/shard0/servers/server2"
    val curator = new Curator(ens)
    sr.addServer("db1", "7", "0", "hostB", "servers", 5552)
    curator.hasNode(server) shouldBe true
    sr.removeServer("db1", "7", "0", "hostB", 5552)
    curator.hasNode(server) shouldBe false

    // Shard 1 changes from 2,1 to 1,2, while shard 0 keeps the 1,2 it already had.
    sr.updateShardReplica("db1", "7", 1, Array(1, 2))
    val tg = db.getTableGroup("7")
    tg.getShard(0).getReplicas().map(_.getId()) shouldBe Seq(1, 2)
    tg.getShard(1).getReplicas().map(_.getId()) shouldBe Seq(1, 2)

    // Registered here without the id argument that buildTree passes.
    c.getDaemonRegistry().registerDaemon("hostD", 5554, "/pathD")
    c.getDaemons().map(_.getHostname()) should contain("hostD")

    db.getTable("t1") shouldBe None
    // the engine writes tables/; here it is made by hand
    val table = db.asInstanceOf[DatabaseImpl].dbNamespace + "/tables/table1"
    curator.createFullPath(table, "t1")
    curator.createFullPath(table + "/tablegroup", "7")
    curator.createFullPath(table + "/tableshards/tableshard000", "")
    val t = db.getTable("t1").get
    t.getTableGroupID() shouldBe Some("7")
    val ts = t.getTableShard(0).get
    ts.putRollUpSN(5L)
    // A second putRollUpSN replaces the first value, so only 6 is read back.
    ts.putRollUpSN(6L)
    ts.getRollUpSN() shouldBe Some(6L)
    ts.putLastRolledTabletID(9L)
    ts.getLastRolledTabletID() shouldBe Some(9L)
    curator.closeClient()
    c.release()
  }
}
