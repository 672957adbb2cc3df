/*
 * Writes one line per source-target path pair to a shared writer, skipping pairs whose source is
 * already in the given list. The two separator pieces are decoded once in the companion object
 * from a length-prefixed XOR blob. One separator goes between source and target, and the other
 * follows the target.
 */
package com.ibm.event.rollup

import java.io.OutputStreamWriter

private[rollup] object UniqueLineWriter {
  // encoded blob of length-prefixed pieces, xor-decoded with a fixed key
  @transient private val lineParts = {
    val enc = new Array[String](2)
    var encIdx = 0
    val encArr = ""
    val encLim = encArr.length
    val encKey = 64
    // Only the first piece's length is fixed here; each later piece's length comes from the char
    // just before it.
    var encLen = 2
    var encOff = 0
    var more = true
    while (more) {
      val chars = encArr.substring(encOff, encOff + encLen).toCharArray
      var encMul = 0
      while (chars.length > encMul) {
        // Per position, the key is combined with one of seven cycling values before the XOR.
        chars(encMul) = (chars(encMul) ^ (encKey ^ {
          encMul % 7 match {
            case 0 => 88
            case 1 => 78
            case 2 => 126
            case 3 => 24
            case 4 => 67
            case 5 => 7
            case _ => 125
          }
        })).asInstanceOf[Char]
        encMul += 1
      }
      enc(encIdx) = new String(chars).intern
      encIdx += 1
      encOff += encLen
      if (encOff < encLim) {
        encLen = encArr.charAt(encOff)
        encOff += 1
      } else {
        more = false
      }
    }
    enc
  }
}

/**
 * write a line to the OutputStreamWriter for each path pair whose source is not listed
 */
@SerialVersionUID(0L)
private[rollup] class UniqueLineWriter(
  parent: RollUpUnit,
  pathList: List[String],
  statusUpdateWriter: OutputStreamWriter)
    extends ((Cpackage.PathTuple) => Unit) with Serializable {

  def writeIfAbsent(l: Cpackage.PathTuple): Unit = l match {
    case (src, tgt) =>
      // contains is a linear scan of the List, and only pathList is checked, so two identical
      // pairs from the tuples both get written.
      if (!pathList.contains(src)) {
        // The write is not flushed here.
        statusUpdateWriter.write(s"${src}${UniqueLineWriter.lineParts(1)}${tgt}${UniqueLineWriter.lineParts(0)}")
      }
  }

  def apply(l: Cpackage.PathTuple): Unit = writeIfAbsent(l)

}
