package com.ibm.event.oltp

import scala.collection.mutable

import com.google.common.cache.{ CacheBuilder, CacheLoader }
import com.ibm.event.EventException
import com.ibm.event.common.Logging
import com.ibm.event.coordination.{ Daemon, ZkCoordinator, Manager, ZkUtil }

/**
 * a cache object to retrieve the locations of the daemons hosting the data of a certain shard.
 */
class CoordinatorCache extends Logging {

  /** maximum no. of shards that will be kept in cache */
  private val SHARD_CACHE_SIZE = 1000

  /**
   * zookeeper client that is used to retrieve new information if any
   * cached information is stale
   */
  private var zkCoordinator: ZkCoordinator = _

  // initialize zkClient to get latest information
  zkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()

  /**
   * cache object that holds shard replica information. The key is the triple
   * (dbName, tableGroupID, shardID) and value is the queue of daemons that
   * hold the replicas for given shard. It uses the guava cache implementation
   * with a LRU strategy to evict shards if the cache size exceeds the initially
   * given limit
   */
  private val shardReplicaCache = CacheBuilder.newBuilder()
    .maximumSize(SHARD_CACHE_SIZE)
    .build(new CacheLoader[(String, String, Int), mutable.Queue[Daemon]] {
      // Called only on a cache miss; the result stays until LRU eviction past 1000 keys or
      // invalidation.
      def load(shardKey: (String, String, Int)): mutable.Queue[Daemon] = {
        loadShardReplicaInfo(shardKey)
      }
    })

  /**
   * method to load the information of locations of replicas for a given
   * triple (dbName, tableGroupID, shardID)
   *
   * @param shardKey : Triple of (dbName : String, tableGroupID : String, shardID : Int)
   * @return Queue[Daemon] : the queue of daemon objects that hold a replica of given shard
   */
  private def loadShardReplicaInfo(shardKey: (String, String, Int)): mutable.Queue[Daemon] = {
    try {
      val (dbName, tableGroupID, shardID) = shardKey
      val replica = zkCoordinator.getDatabase(dbName).getTableGroup(tableGroupID).getShard(shardID).getReplicas()
      // copy the replicas into a queue
      val q = new scala.collection.mutable.Queue[Daemon]
      replica.foreach(r => { q.enqueue(r) })
      q
    } catch {
      case e: Exception =>
        throw new Exception("Error in loading Shard Replica Info: " + e.getMessage, e)
    }
  }

  /**
   * method to get any one active daemon from the queue for given shard.
   * If no daemon in the queue is active, throws exception.
   *
   * @param shardID : the shard ID for which we want to get the daemon
   * @return (String, Int) :a pair of hostname and port of the daemon
   */
  def getAnyActiveDaemonForShard(dbName: String, tableGroupID: String, shardID: Int): (String, Int) = {

    // Locks the whole cache object because shared queues are rotated in place; the list method
    // takes the same lock so it never copies a queue mid-rotation.
    this.synchronized {
      try {
        val daemons = shardReplicaCache.get(Tuple3(dbName, tableGroupID, shardID))
        // An empty queue, from a shard with no replicas, is cached like any other and keeps
        // failing until it is invalidated or evicted.
        if (daemons == null || daemons.isEmpty) {
          throw new EventException("No daemon to choose for shard: " + shardID)
        }

        // todo: choose a daemon based on load balancing or other scheme
        // now, simply choose the first-in-first-out daemon, if it is active
        // but enqueue the daemon at the tail at any case, so that different
        // daemons would be chosen in load-balancing manner on each function
        // call assuming that no failure occurs

        // dequeue returns the daemon available the longest time in the queue
        val first = daemons.dequeue()
        // Put the dequeued daemon back at the tail so the next call starts with the following
        // replica, giving round-robin. The cached queue is changed in place, which is why this
        // runs under the lock.
        daemons.enqueue(first)
        val daemon = if (first.isActive()) {
          first
        } else {
          // rotate the queue until an active daemon or the first one is at the head
          var daemon = daemons.head
          // The first daemon is now at the tail, so reaching it again means every other replica
          // was checked once.
          while (!daemon.isActive() && daemon != first) {
            daemons.enqueue(daemons.dequeue())
            daemon = daemons.head
          }

          // All replicas are inactive; the first daemon is left at the head of the queue.
          if (daemon == first) {
            // means we iterated the full queue without finding an active daemon
            throw new EventException("Shard " + shardID + " has no active daemon")
          } else {
            // Move the chosen daemon to the tail so the next call starts after it.
            daemons.enqueue(daemons.dequeue())
            daemon
          }
        }
        (daemon.getHostname(), daemon.getPort())
      } catch {
        // Catches Throwable, so the no-active-daemon error is wrapped again, with a dump of every
        // cached entry.
        case e: Throwable =>
          throw new EventException("Daemon not found: " + e.getMessage
            + "\nshardReplicaCache\n" + this.shardReplicaCache.asMap(), e)
      }
    }
  }

  def getAllDaemonsForShard(dbName: String, tableGroupID: String, shardID: Int): List[(String, Int)] = {

    this.synchronized {
      try {
        val daemons = shardReplicaCache.get(Tuple3(dbName, tableGroupID, shardID))
        if (daemons == null || daemons.isEmpty) {
          throw new EventException("No daemon to choose for shard: " + shardID)
        }
        val daemonList = daemons.toList
        daemonList.map(d => (d.getHostname(), d.getPort()))
      } catch {
        case e: Throwable =>
          throw new EventException("Daemon List not found: " + e.getMessage
            + "\nshardReplicaCache\n" + this.shardReplicaCache.asMap(), e)
      }
    }
  }

  /**
   * Loads the cache entries of all shards of the given table group upfront,
   * so that dynamic cache loading at runtime is avoided as much as possible.
   */
  def loadAllShardCache(dbName: String, tableGroupID: String): Unit = {
    try {
      // This local coordinator only lists the shards; the replicas themselves are read through the
      // field coordinator by the cache loader.
      val zkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()
      zkCoordinator.getDatabase(dbName).getTableGroup(tableGroupID).getShards.foreach(shard => {
        val daemons = shardReplicaCache.get(Tuple3(dbName, tableGroupID, shard.getShardId()))
        if (daemons == null || daemons.isEmpty) {
          val errorMsg = "No daemon to choose for shard: " + shard.getShardId()
          throw new EventException(errorMsg)
        }
      })
    } catch {
      case e: Exception =>
        // Only the cause's message is kept, not the cause itself.
        throw new EventException("unable to load all shard information: " + e.getMessage)
    }
  }

  /**
   * Reconnects to ZK and invalidates the cached replica information of all
   * shards of the given table group, so that it is loaded again on next use.
   */
  def invalidateAllShardCache(dbName: String, tableGroupID: String): Unit = {
    try {
      // Replaces the shared coordinator, so later cache loads use the new connection.
      this.zkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()
      zkCoordinator.getDatabase(dbName).getTableGroup(tableGroupID).getShards.foreach(shard => {
        this.shardReplicaCache.invalidate(Tuple3(dbName, tableGroupID, shard.getShardId()))
      })
    } catch {
      case e: Exception =>
        throw new EventException("unable to connect to daemon: " + e.getMessage)
    }
  }
}
