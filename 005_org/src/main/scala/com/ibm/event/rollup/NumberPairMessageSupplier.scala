/*
 * Returns the long value followed directly by the int value, with no separator: 12L and 3 give
 * "123".
 */
package com.ibm.event.rollup

@SerialVersionUID(0L)
private final class NumberPairMessageSupplier(settings: RollupSettings,
                                              intValue: Int,
                                              longValue: Long)
    extends (() => String)
    with Serializable {
  def apply = s"$longValue$intValue"
}
