/*
 * Wraps Roller.close as a serializable function so it can be passed to collection or Spark
 * operations.
 */
package com.ibm.event.rollup

class CloseAction extends (Roller => Unit) with Serializable {
  
  def close(unit: Roller) =
    unit.close
    
  override def apply(unit: Roller): Unit = close(unit)
  
}
