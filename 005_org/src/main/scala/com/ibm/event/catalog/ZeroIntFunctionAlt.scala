/*
 * Serializable zero-argument function that, like ZeroIntFunction, returns 0 on every call.
 */
package com.ibm.event.catalog

final class ZeroIntFunctionAlt extends (() => Int) with Serializable {
  final def apply(): Int = {
    0
  }
}
