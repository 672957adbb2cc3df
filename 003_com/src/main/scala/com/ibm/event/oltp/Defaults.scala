/*
 * Declares an empty package-private object with no members of its own.
 */
package com.ibm.event.oltp

private[oltp] object Defaults
