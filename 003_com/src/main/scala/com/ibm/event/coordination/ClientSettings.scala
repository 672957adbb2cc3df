/*
 * Fixed client constants, a limit of 1000 and a retry count of 3 plus a name and a label, readable
 * only through getters.
 */
package com.ibm.event.coordination

object ClientSettings {
  private val limit               = 1000
  private val retryCount          = 3
  private val name: String        = ""
  private val label: String       = ""
  def getLimit                    = limit
  def getRetryCount               = retryCount
  def getName: String             = name
  def getLabel: String            = label
}
