/*
 * Appends lookup values to a shared StringBuilder, choosing each entry by a fixed key prefix
 * followed by an integer index.
 */
package com.ibm.event.catalog

@SerialVersionUID(0L)
private[catalog] final class MapEntryAppender(lookup: java.util.Map[String, String],
  builder: StringBuilder) extends (Int => StringBuilder) with Serializable {

  def appendEntry(index: Int): StringBuilder =
    // For index 3 the key is the prefix followed by "3"; when that key is missing, the builder
    // gets the text "null".
    builder.append(lookup.get(MapEntryAppender.keyPrefix + index))

  override def apply(index: Int) = appendEntry(index)
}

private[catalog] object MapEntryAppender {

  /**
    * prefix for map keys; the text is kept encoded.
    */
  private val keyPrefix: String = {
    val mask = Array(18, 52, 8, 33, 106, 17, 106)
    val chars = "".toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ (22 ^ mask(i % 7))).toChar
    new String(chars).intern()
  }

}
