package org.apache.spark.sql.ibm.event

import java.util.concurrent.ConcurrentHashMap

import com.ibm.event.coordination.{Daemon => CoordinationHandle, Manager}

import scala.util.Random

/**
 * Caches the enabled coordination handles per key.
 */
object CoordinationHandleCache {

  /**
   * Defining the timeout (in milliseconds) for the cached coordination handles.
   */
  val ttlMillis: Long = 5 * 60 * 1000

  /**
   * Defining the cache which keeps coordination handles for a particular key.
   *
   * @see [[ttlMillis]] for the coordination handle.
   *
   * <br><br>
   *
   * The individual mapping consists of the tuple containing:
   *
   * <br><br>
   *
   * One element:=
   * Handles which are enabled.
   *
   * <br><br>
   *
   * Two element:=
   * Version number of the snapshot.
   *
   * <br><br>
   *
   * Three element:=
   * Fetch [current] time in milliseconds to determine whether [[ttlMillis]] expired.
   *
   * <br><br>
   *
   * Key:=(One, Two, Three)
   */
  private val cache = new ConcurrentHashMap[String, (Array[CoordinationHandle], Long, Long)]()

  /**
   * Randomizer to pick a random coordination handle from a number of available coordination handles.
   */
  private val random = new Random

  {
    random.setSeed(System.currentTimeMillis)
  }

  /**
   * Fetches (new) handles by:
   *
   *  (1) Retrieving the coordination handles snapshot
   *
   *  (2) Keeping the enabled handles and the snapshot version
   *
   *  (3) Cache update
   * 
   * @param k The key
   *          for which to obtain the handles.
   * @return the handles and the version.
   */
  private def loadHandles(k: String): (Array[CoordinationHandle], Long) = {
    val coordinator = new Manager().getCoordinator()
    val handles = coordinator.getDaemons().filter(new EnabledHandlePredicate)
    val version = coordinator.getSchemaVersion()
    cache.put(k, (handles, version, System.currentTimeMillis))
    (handles, version)
  }

  /**
   * Obtains all enabled coordination handles for a key, i.e.,
   * loads them and caches them given a timeout, or
   * simply returns the cached ones.
   *
   * @see [[ttlMillis]] for the cache entry.
   *
   * <br><br>
   *
   * @param k The key
   *          for which to obtain the handles.
   * @return an array of [[CoordinationHandle]]s.
   */
  def getHandles(k: String): Array[CoordinationHandle] =
    (cache.get(k) match {
      case null =>
        loadHandles(k)
      case (handles, version, timestamp) =>
        if (System.currentTimeMillis - timestamp >= ttlMillis) loadHandles(k)
        else (handles, version)
    })._1

  /**
   * Keeps the coordination handles and randomly picks one
   * from the available pool of coordination handles.
   * 
   * @param k The key
   *          for which to obtain the handles.
   * @return a randomly chosen coordination handle.
   */
  def pickHandle(k: String): CoordinationHandle = {
    val handles = getHandles(k)

    handles(random.nextInt(handles.length))
  }
}
