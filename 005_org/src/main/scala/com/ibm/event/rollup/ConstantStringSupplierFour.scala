/*
 * Supplies a fixed string: every call to apply returns the one value held privately in the
 * companion object.
 */
package com.ibm.event.rollup

@SerialVersionUID(0L)
final private class ConstantStringSupplierFour(context: obsolete.Roller)
  extends scala.runtime.AbstractFunction0[String] with Serializable {
  def apply(): String = ConstantStringSupplierFour.name
}

private object ConstantStringSupplierFour {
  private val name = ""
}
