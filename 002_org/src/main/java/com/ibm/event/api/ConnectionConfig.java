package com.ibm.event.api;

/**
 * Where a {@link Client} connects: host and port of the server.
 */
public class ConnectionConfig {
  private final String host;
  private final int port;

  public ConnectionConfig(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return host + ":" + port;
  }
}
