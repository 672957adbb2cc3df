/*
 * Supplies an empty string on every call, whatever owner it was built with.
 */
package com.ibm.event.rollup

@SerialVersionUID(0L)
private final class ConstantStringSupplierA(owner: obsolete.Roller)
    extends (() => String)
    with Serializable {
  def apply = ""
}
