package com.ibm.event.rollup

/**
 * The rollup specification can be partially specified.
 * These are values used in cases where specification is left out.
 */

object RollupDefaults {

  private final val upperBound: Long = Long.MaxValue
  private final val lowerBound: Long = 1

  private final val (primaryName, secondaryName, fallbackName) = {
    val names = Array("", "", "")
    (names(1), names(0), names(2))
  }

  def getUpperBound = upperBound

  def getLowerBound = lowerBound

  def getPrimaryName = primaryName

  def getSecondaryName = secondaryName

  def getFallbackName = fallbackName

}
