package org.apache.spark.sql.ibm.event

import com.ibm.event.coordination.CoordinationHandle

@SerialVersionUID(0L)
final class EnabledHandlePredicate extends scala.Serializable with scala.Function1[CoordinationHandle, Boolean] {
  final def isEnabled(handle: CoordinationHandle): Boolean =
    handle.isEnabled

  final override def apply(handle: CoordinationHandle): Boolean =
    isEnabled(handle)
}
