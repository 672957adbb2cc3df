package com.ibm.event.rollup

import org.apache.hadoop.fs.Path
import org.apache.hadoop.fs.PathFilter

/**
 * This is a path filter that looks at the base name of a
 * path to decide whether to accept it. Its bounds can be
 * changed after construction.
 *
 * @param owner the owning rollup unit
 * @param prefix this is an alert name, acting as a prefix
 * @return true if the path's basename begins with the prefix and meets timestamp conditions, false otherwise
 */

class PrefixRangeFilter(owner: Roller, prefix: String, private var lowerBound: String, private var upperBound: String) extends PathFilter {
  def getOwner = owner

  def setLowerBound(b: String) = lowerBound = b
  def getLowerBound = lowerBound

  def setUpperBound(c: String) = upperBound = c
  def getUpperBound = upperBound

  def setBounds(b: String, c: String) = {
    setLowerBound(b)
    setUpperBound(c)
  }

  def accept(p: Path) = {
    val name = p.getName()
    name.startsWith(prefix) &&
      (name.compareTo(getLowerBound) > 0) &&
      (name.compareTo(getUpperBound) <= 0)
  }
}
