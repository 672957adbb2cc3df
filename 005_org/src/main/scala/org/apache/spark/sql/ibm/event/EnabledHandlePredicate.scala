/*
 * Serializable predicate that keeps coordination handles reporting themselves active;
 * CoordinationHandleCache passes it to filter the coordinator's daemons before caching them.
 */
package org.apache.spark.sql.ibm.event

import com.ibm.event.coordination.{Daemon => CoordinationHandle}

@SerialVersionUID(0L)
final class EnabledHandlePredicate extends scala.Serializable with scala.Function1[CoordinationHandle, Boolean] {
  final def isEnabled(handle: CoordinationHandle): Boolean =
    handle.isActive

  final override def apply(handle: CoordinationHandle): Boolean =
    isEnabled(handle)
}
