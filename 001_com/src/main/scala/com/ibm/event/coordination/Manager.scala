package com.ibm.event.coordination

import com.ibm.event.common.{ConfigurationReader, Logging}

class Manager(val ensemble: Array[String]) extends Logging {

  private var coordinator : ZkCoordinator = null

  def this() = this(new ZkUtil().getEnsemble())

  /**
    * Tries each coordinator of the ensemble in turn, a few times each.
    * If one connects, returns the coordinator. If none does, starts over
    * until the client connection timeout has passed.
    */
  @throws(classOf[ZookeeperConnectionException])
  def getCoordinator(): ZkCoordinator = {

    // client connects through specified endpoint (IP:port)
    // outer loop is to retry if sc manager could not connect
    var retry = true
    // clientConnectionTimeout is in minutes. For example, 2 gives a deadline 120000 ms from now.
    val endTime = System.currentTimeMillis() + ConfigurationReader.clientConnectionTimeout * 60 * 1000
    while (retry) {
      // inner loop is to try connecting to all endpoints
      for (node <- ensemble) {
        // try same endpoint a few times before moving on
        0 to ConfigurationReader.clientConnectionRetry foreach { retry =>
          // Each node gets clientConnectionRetry + 1 attempts, with a 1 s pause after each
          // failure.
          val msgRetriever = new ServerZkMessageRetriever(node, false)
          try {
            this.coordinator = new ZkCoordinatorFromMessage(msgRetriever)
            if (ConfigurationReader.useClientEndpoints) {
              // if client uses endpoints, then we need to update the endpoints returned by the sc manager
              updateZKConnectionEndpoints()
              logDebug("Ensemble: " + ensemble.mkString(" ") + " Updated:")
              for (updatedEndpoints <- this.coordinator.getDaemons) {
                logDebug(" " + updatedEndpoints.getHostname + ":" + updatedEndpoints.getPort)
              }
              // all good: client connected and updated to the zk endpoints
            }
            // This return leaves getCoordinator from inside the foreach closure. Catching only
            // Exception lets it pass through.
            return this.coordinator
          } catch {
            case e: Exception =>
              logWarning("Coordinator (" + node + ") " + e.getMessage)
              Thread.sleep(1000)
          }
        }
      }
      // The deadline is checked only after a full pass over all nodes, so one pass always runs and
      // the total time can exceed the timeout.
      if (System.currentTimeMillis > endTime)
        retry = false
    }

    // connection did not succeed via secure connection to sc manager
    logError("Client could not connect to endpoints")
    sys.error("Client could not connect to endpoints")
  }

  def getDirectZKCoordinator(): ZkCoordinator = {
    // All endpoints are joined into one comma-separated connection string.
    this.coordinator = new ZkCoordinatorImpl(ensemble.mkString(","))
    this.coordinator
  }

  /**
    * Method checks and updates the zookeeper client access endpoints
    * in case the SC manager returned endpoints do not include
    * the user provided endpoints.
    */
  def updateZKConnectionEndpoints(): Unit = {
    var needUpdateZKConnectionEndpoints : Boolean = false

    for (daemon <- coordinator.getDaemons) {
      // Match is on the exact "host:port" string, so the same host under another name forces an
      // update.
      if(!ensemble.contains(daemon.getHostname + ":" + daemon.getPort)) {
        needUpdateZKConnectionEndpoints = true
      }
    }

    if(needUpdateZKConnectionEndpoints){
      val num_retry = ConfigurationReader.clientConnectionRetry
      for( endpoint <- ensemble){
        var success : Boolean = false
        var retry : Int = 0
        while(!success && retry < num_retry) {
          val msgRetriever = new ServerZkMessageRetriever(endpoint, true)
          try {
            // This local shadows the field. Only daemons of this.coordinator get rewritten.
            val coordinator = new ZkCoordinatorFromMessage(msgRetriever)
            success = true
            for (daemon <- coordinator.getDaemons) {
              if((daemon.getHostname == endpoint.split(':').head)
                && (daemon.getPort == endpoint.split(':').last.toInt)){
                for(d <- this.coordinator.getDaemons){
                  if(d.getId == daemon.getId){
                    // Only the hostname is replaced; the port matched already.
                    d.setHostname(endpoint.split(":").head)
                  }
                }
              }
            }
          } catch {
            case e: Exception =>
              logWarning("Endpoint (" + endpoint + ") " + e.getMessage)
          }
          retry += 1
        }
        // connectivity failure. Unable to connect to client mode endpoints
        if(!success){
          logError("Client could not connect to endpoints")
          sys.error("Client could not connect to endpoints")
        }
      }
    }
  }

}
