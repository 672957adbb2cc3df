package com.ibm.event.loader

/**
 * A function for calculating the sum of two Long values.
 */
@SerialVersionUID(0L)
final class LongSum extends Function2[Long, Long, Long] with Serializable {

    def apply(lhs : Long, rhs : Long) = lhs + rhs
}
