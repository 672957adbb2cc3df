package com.ibm.event.rollup

import scala.runtime.IntRef

import org.apache.spark.sql.Row

/**
 * from row to (row, index) pair
 */
@SerialVersionUID(0L)
private[rollup] class RowIndexer(parent: Roller)(counter: IntRef)
    extends ((Row) => (Row, Int)) with Serializable {

  /**
    * every time a row is indexed, the shared counter is increased by 1
    */
  private def addIndex(r: Row) = {
    val p = (r, counter.elem)
    counter.elem += 1
    p
  }

  def apply(r: Row): (Row, Int) = addIndex(r)
}
