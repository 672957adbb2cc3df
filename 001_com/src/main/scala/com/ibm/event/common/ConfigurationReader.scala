package com.ibm.event.common

/**
  * The JVM-wide client settings. Each value is set under its setter and read under the name the
  * readers use, e.g. setConnectionEndpoints gives ensembleServerList.
  */
object ConfigurationReader {

  // comma-separated engine endpoints (host:port)
  @volatile var ensembleServerList: String = "localhost:5555"
  // comma-separated ZooKeeper endpoints (host:port)
  @volatile var zkEnsembleString: String = "127.0.0.1:2181"
  @volatile var clientUser: String = ""
  @volatile var clientPassword: String = ""
  // in minutes, as Manager.getCoordinator reads it
  @volatile var clientConnectionTimeout: Int = 1
  // in seconds: how long a client waits for the engine's answer
  @volatile var clientConnectionAckTimeout: Int = 60
  @volatile var clientConnectionRetry: Int = 2
  @volatile var useClientEndpoints: Boolean = false
  @volatile var rollerFrequency: Long = 1000L
  @volatile var printSiQLQueries: Boolean = false
  @volatile private var securityToken: Option[String] = None

  def setConnectionEndpoints(endpoints: String): Unit = ensembleServerList = endpoints
  def setZkConnectionEndpoints(endpoints: String): Unit = zkEnsembleString = endpoints
  def setEventUser(user: String): Unit = clientUser = user
  def setEventPassword(password: String): Unit = clientPassword = password
  def setConnectionTimeout(timeout: Int): Unit = clientConnectionTimeout = timeout
  def setConnectionAckTimeout(timeout: Int): Unit = clientConnectionAckTimeout = timeout
  def setUseFrontendConnectionEndpoints(use: Boolean): Unit = useClientEndpoints = use
  def setAlloPrintSiQLQueries(print: Boolean): Unit = printSiQLQueries = print
  def setEventStoreToken(token: String): Unit = securityToken = Option(token)

  def hasSecurityToken: Boolean = securityToken.isDefined
  def getSecurityToken: String = securityToken.orNull

  // "" when not set, so that callers fall back to their environment variables
  def securityHostname(): String = sys.props.getOrElse("event.security.hostname", "")
  def securityPort(): String = sys.props.getOrElse("event.security.port", "")
}
