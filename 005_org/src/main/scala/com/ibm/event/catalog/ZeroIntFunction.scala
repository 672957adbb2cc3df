/*
 * Serializable zero-argument function that returns 0 on every call.
 */
package com.ibm.event.catalog

final class ZeroIntFunction extends (() => Int) with Serializable {
  final def apply(): Int = {
    0
  }
}
