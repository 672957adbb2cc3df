/*
 * Serializable zero-argument function that returns false on every call.
 */
package com.ibm.event.catalog

final class FalseBooleanFunction extends (() => Boolean) with Serializable {
  final def apply(): Boolean = {
    false
  }
}
