/*
 * Supplies a fixed string: each call to apply returns the one value kept in the companion object.
 */
package com.ibm.event.rollup

@SerialVersionUID(0L)
final private class ConstantStringSupplierOne(context: obsolete.Roller)
  extends scala.runtime.AbstractFunction0[String] with Serializable {
  def apply(): String = ConstantStringSupplierOne.name
}

private object ConstantStringSupplierOne {
  private val name = ""
}
