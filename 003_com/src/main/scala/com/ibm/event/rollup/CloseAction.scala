package com.ibm.event.rollup

class CloseAction extends (RollUpUnit => Unit) with Serializable {
  
  def close(unit: RollUpUnit) =
    unit.close
    
  override def apply(unit: RollUpUnit): Unit = close(unit)
  
}
