/*
 * Copies the config with sourceType replaced by the given string.
 */
package com.ibm.event.bench

class WithStringField extends ((String, ConnectionConfig) => ConnectionConfig) with Serializable {
  override def apply(v1: String, v2: ConnectionConfig): ConnectionConfig = v2.copy(sourceType = v1)
}
