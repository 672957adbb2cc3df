/*
 * Zero-argument function returning an empty Seq; its Nothing element type fits any Seq.
 */
package com.ibm.event.catalog

private final class EmptySeqSupplier extends (() => Seq[Nothing]) {
  def apply: Seq[Nothing] = {
    Seq()
  }
}
