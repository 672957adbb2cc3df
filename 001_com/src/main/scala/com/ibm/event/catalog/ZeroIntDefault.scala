/*
 * Serializable zero-argument function that yields 0 on every call.
 */
package com.ibm.event.catalog

import scala.runtime.AbstractFunction0

/*
 * Function returning the constant 0.
 */
final class ZeroIntDefault extends AbstractFunction0[Int]
    with Serializable {

  override def apply: Int = 0
}
