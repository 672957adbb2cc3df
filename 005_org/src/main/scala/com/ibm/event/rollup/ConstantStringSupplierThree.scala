/*
 * Supplies a fixed string: every call to apply returns the single value held privately in the
 * companion object.
 */
package com.ibm.event.rollup

@SerialVersionUID(0L)
final private class ConstantStringSupplierThree(context: obsolete.Roller)
  extends scala.runtime.AbstractFunction0[String] with Serializable {
  def apply(): String = ConstantStringSupplierThree.name
}

private object ConstantStringSupplierThree {
  private val name = ""
}
