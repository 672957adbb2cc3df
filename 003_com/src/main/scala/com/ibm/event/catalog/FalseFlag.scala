/*
 * Zero-argument function whose apply returns false on every call, with no state.
 */
package com.ibm.event.catalog

private final class FalseFlag extends (() => Boolean) {
  def apply: Boolean = false
}
