package com.ibm.event.rollup

class StringToLongParser extends (String => Long) with Serializable {
  
  def parseLong(value: String): Long = {
    java.lang.Long.parseLong(value)
  };
  
  override def apply(value : String): Long = parseLong(value)
  
}
