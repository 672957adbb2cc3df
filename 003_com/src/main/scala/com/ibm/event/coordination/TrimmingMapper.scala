/*
 * Maps a string to its String.trim result, with both ends stripped.
 */
package com.ibm.event.coordination

final class TrimmingMapper extends (String => String) {

  override def apply(s: String): String = s.trim

}
