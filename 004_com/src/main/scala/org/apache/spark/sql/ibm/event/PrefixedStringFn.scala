/*
 * A serializable no-argument function that returns a shared masked prefix followed by the suffix
 * given at construction. The prefix is unmasked once in the companion object.
 */
package org.apache.spark.sql.ibm.event

final class PrefixedStringFn(suffix: String) extends Function0[String] with Serializable {
  import PrefixedStringFn._
  /**
   * This is Scala string concatenation, so a null suffix appears as the text "null".
   */
  def apply() = prefix + suffix
}
object PrefixedStringFn { final val prefix: String = { 
  // masked literal, unmasked at class load
  val keys = Array(78, 79, 111, 121, 70, 33, 108)
  val cs = "".toCharArray 
  for (j <- cs.indices) cs(j) = (cs(j) ^ (44 ^ keys(j % 7))).toChar
  new String(cs).intern }
}
