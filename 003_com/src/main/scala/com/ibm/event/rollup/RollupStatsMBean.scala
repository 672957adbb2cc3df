package com.ibm.event.rollup

/*
 * This is used to generate rollup metrics
 */

trait RollupStatsMBean {
  def getCurrentDatabaseAccessed: String
  def getNumberOfTablesRolled: Int
  def getNumberOfTableRollFailures: Int
  def getElapsedTimeRollingTablesInMS: Long
  def getLastTableRolled: String
  def getCurrentTableRolled: String
}
