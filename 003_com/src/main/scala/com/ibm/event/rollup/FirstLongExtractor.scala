/*
 * Serializable key selector returning the first Long of a (Long, Int, Long) triple; e.g. (7, 2, 9)
 * gives 7.
 */
package com.ibm.event.rollup

class FirstLongExtractor extends (((Long, Int, Long)) => Long) with Serializable {
  def extractKey(tuple: (Long, Int, Long)): Long = {
    tuple._1
  }
  
  override def apply(tuple: (Long, Int, Long)): Long = extractKey(tuple)
  
}
