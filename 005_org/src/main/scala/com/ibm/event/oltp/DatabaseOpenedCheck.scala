/*
 * Test step asserting that opening the database through EventContext returns a defined value.
 */
package com.ibm.event.oltp

private[oltp] final class DatabaseOpenedCheck(suite: DatabaseSuite)
  extends Function0[org.scalatest.compatible.Assertion] with Serializable {
  final def apply(): org.scalatest.compatible.Assertion =
    suite.convertToAnyShouldWrapper(EventContext.openDatabase("")) shouldBe suite.defined
}
