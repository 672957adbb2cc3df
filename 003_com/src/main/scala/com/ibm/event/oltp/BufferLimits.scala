/*
 * Fixes the byte capacity, 24 MiB, of each per-handle ingest row buffer.
 */
package com.ibm.event.oltp

private[oltp] object BufferLimits {

  def getMaxBufferBytes = 24 * 1024 * 1024
}
