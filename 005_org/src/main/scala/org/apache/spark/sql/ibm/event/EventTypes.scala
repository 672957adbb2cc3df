/*
 * Static accessors that forward to EventType, covering its named values, lookup by name or by id,
 * maxId, the full value set and its description.
 */
package org.apache.spark.sql.ibm.event

object EventTypes {
  def getFirstValue() = EventType.firstValue
  def getSecondValue() = EventType.secondValue
  def getThirdValue() = EventType.thirdValue
  def getFourthValue() = EventType.fourthValue
  def getFifthValue() = EventType.fifthValue

  def valueOf(s: String) = EventType.withName(s)
  def valueAt(i: Int) = EventType.apply(i)
  def maxId = EventType.maxId
  def allValues() = EventType.values

  def describe() = EventType.toString()

}
