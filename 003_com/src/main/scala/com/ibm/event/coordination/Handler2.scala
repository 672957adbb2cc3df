/*
 * Callback contract taking one Cursor per handled event.
 */
package com.ibm.event.coordination

trait Handler2 {

  def handle(event: Cursor): Unit
}
