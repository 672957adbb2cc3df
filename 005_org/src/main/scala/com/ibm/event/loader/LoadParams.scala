/*
 * Holds the settings of one load run and renders them as a labelled line that also carries
 * LoaderMain's program name and version. The label text comes from the companion object, which
 * decodes it once at initialisation.
 */
package com.ibm.event.loader

// LoadParams holds the settings of a load run
case class LoadParams (
    tableName:  String,
    threads:    Int,
    batchSize:  Int,
    inputDir:   String,
    filePattern:String,
    headerLine: String,
    separator:  Char,
    skipHeader: Boolean
) {
  /**
   * Puts decoded labels, picked by fixed index, between the values: program name and version
   * first, then each field in declaration order.
   */
  override def toString: String =
    s"${LoadParams.strings(7)}${LoaderMain.programName}${LoadParams.strings(5)}${LoaderMain.programVersion}${LoadParams.strings(2)}$tableName${LoadParams.strings(8)}$threads${LoadParams.strings(6)}$batchSize${LoadParams.strings(9)}$inputDir${LoadParams.strings(3)}$filePattern${LoadParams.strings(0)}$headerLine${LoadParams.strings(4)}$separator${LoadParams.strings(10)}$skipHeader"
}
// $COVERAGE-OFF$
object LoadParams {
  // encoded strings
  private val strings: Array[String] = {
    // Eleven labels are decoded from two encoded blocks, each block having its own starting chunk
    // length and key.
    val decoded = new Array[String](11)
    var count = 0
    var source = ""
    var sourceLength = source.length
    var chunkLength = 12
    var position = -1
    val keys = Array(14, 32, 18, 55, 57, 58, 15)
    var key = 123
    var secondPass = false
    var done = false
    while (!done) {
      position += 1
      val chars = source.substring(position, position + chunkLength).toCharArray
      var index = 0
      while (index < chars.length) {
        // Each character is XORed with the block key combined with one of seven rotating keys, so
        // index 7 reuses keys(0).
        chars(index) = (chars(index) ^ (key ^ keys(index % 7))).toChar
        index += 1
      }
      decoded(count) = new String(chars).intern()
      count += 1
      position += chunkLength
      if (position < sourceLength) {
        // The character right after a chunk gives the next chunk's length, so every chunk except a
        // block's first is length-prefixed.
        chunkLength = source.charAt(position)
      } else if (secondPass) {
        done = true
      } else {
        // continue with the second encoded block
        source = ""
        // The second block restarts position and count continues, so its labels follow the first
        // block's in the array.
        sourceLength = source.length
        chunkLength = 9
        position = -1
        key = 105
        secondPass = true
      }
    }
    decoded
  }
}
// $COVERAGE-ON$
