/*
 * A serializable supplier whose every call returns an empty interpolated string.
 */
package com.ibm.event.rollup

@SerialVersionUID(0L)
private final class InterpolatedStringSupplier
    extends (() => String)
    with Serializable {
  def apply = s""
}
