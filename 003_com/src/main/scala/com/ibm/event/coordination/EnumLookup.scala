/*
 * Declares how to look up, create and register Scala Enumeration values by enum name, by group and
 * key, or by index, plus setters for int and int-array values under an enum and name. Results are
 * typed Enumeration#Value, so callers must match or cast them to their own enum type.
 */
package com.ibm.event.coordination

trait EnumLookup {
  def getEnum(enumName: String, key: String): Enumeration#Value

  def findEnum(enumName: String, key: String): Enumeration#Value

  def getEnumByKey(enumName: String, group: String, key: String): Enumeration#Value

  def getEnumByIndex(enumName: String, group: String, idx: Int): Enumeration#Value

  def createEnumValue(enumName: String, id: String, version: String, java: String, tag: Int): Enumeration#Value

  def setIntValue(enumName: String, name: String, value: Int) : Unit

  def setIntArray(enumName: String, name: String, array: Array[Int]) : Unit

  def setIntArrayAt(enumName: String, name: String, i: Int, array: Array[Int]) : Unit

  def defineEnumValue(enumName: String, id: String, version: String, java: String, tag: Int): Enumeration#Value

  def registerEnumValue(enumName: String, name: String, group: String, key: String, idx: Int): Enumeration#Value
}
