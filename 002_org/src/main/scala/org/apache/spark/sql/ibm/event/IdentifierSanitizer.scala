/*
 * Maps a character to itself when it is an ASCII letter or digit and to an underscore otherwise,
 * e.g. '-' becomes '_'.
 */
package org.apache.spark.sql.ibm.event

@SerialVersionUID(0L)
final private class IdentifierSanitizer extends ((Char) => Char) with Serializable {
  final override def apply(c: Char): Char = IdentifierSanitizer.this.sanitize(c);
  final def sanitize(c: Char): Char = if(c.>=('a').&&(c.<=('z')).||(c.>=('A').&&(c.<=('Z'))).||(c.>=('0').&&(c.<=('9')))) c else '_'
}
