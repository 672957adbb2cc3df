package com.ibm.event.loader

/**
 * A function closure determining whether one Int value is less than another.
 *
 * @param owner - the object owning the function closure.
 */
@SerialVersionUID(0L)
final class IntLessThan(@transient owner : ReaderState) extends Function2[Int, Int, Boolean] with Serializable {

    def apply(lhs : Int, rhs : Int) : Boolean = lhs < rhs
}
