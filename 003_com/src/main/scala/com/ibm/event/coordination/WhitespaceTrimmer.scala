/*
 * Function object that returns the input with String.trim applied to both ends.
 */
package com.ibm.event.coordination

final class WhitespaceTrimmer extends (String => String) {

  override def apply(s: String): String = s.trim

}
