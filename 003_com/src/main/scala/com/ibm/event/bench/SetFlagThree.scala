/*
 * Copies the config with compressed set to true, ignoring the Unit argument.
 */
package com.ibm.event.bench

class SetFlagThree extends ((Unit, ConnectionConfig) => ConnectionConfig) with Serializable {
  override def apply(v1: Unit, v2: ConnectionConfig): ConnectionConfig = v2.copy(compressed = true)
}
