/*
 * Copies the config with parallelism replaced by the given number; apply simply forwards to
 * withIntField.
 */
package com.ibm.event.bench

class WithIntField extends ((Int, ConnectionConfig) => ConnectionConfig) with Serializable {
  def withIntField(i: Int, a: ConnectionConfig): ConnectionConfig = a.copy(parallelism = i)
  override def apply(v1: Int, v2: ConnectionConfig): ConnectionConfig = withIntField(v1, v2)
}
