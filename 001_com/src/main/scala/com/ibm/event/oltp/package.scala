package com.ibm.event

/**
 * Scala API
 *
 */
package object oltp {}
