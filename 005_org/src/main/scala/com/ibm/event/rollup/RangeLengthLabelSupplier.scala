/*
 * Returns the end offset minus the start offset as a decimal string: offsets 10 and 25 give "15".
 */
package com.ibm.event.rollup

@SerialVersionUID(0L)
private final class RangeLengthLabelSupplier(ctx: RollupRunner,
                                             startOffset: Long,
                                             endOffset: Long)
    extends (() => String)
    with Serializable {
  def apply = s"${endOffset - startOffset}"
}
