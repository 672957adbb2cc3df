package com.ibm.event

package object coordination {
  /** The name of Daemon in the catalog and Spark code. */
  type CoordinationHandle = Daemon
}
