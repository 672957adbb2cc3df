/*
 * Returns the companion object's constant string on every call, for code that expects a
 * no-argument string function.
 */
package org.apache.spark.sql.ibm.event

import scala.runtime.AbstractFunction0

private[event] final class ConstantStringSupplierC extends AbstractFunction0[String] {
  override def apply(): java.lang.String = ConstantStringSupplierC.value
}

// Companion object of ConstantStringSupplierC
object ConstantStringSupplierC {
  private final val value = ""
}
