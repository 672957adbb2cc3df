/*
 * Encodes a line to bytes using the shared loader encoding.
 */
package com.ibm.event.loader

import scala.collection.mutable.ArrayOps

class StringToBytes extends (String => ArrayOps[Byte]) with Serializable {
  def apply(line: String): ArrayOps[Byte] =
    line.getBytes(FileChunkHelper.encoding)
}
