/*
 * Test step that creates a database through EventContext, then asserts that opening it and
 * dropping it each return an empty result.
 */
package com.ibm.event.oltp

private[oltp] final class DatabaseLifecycleCheck(suite: DatabaseSuite)
  extends Function0[org.scalatest.compatible.Assertion] with Serializable {
  final def apply(): org.scalatest.compatible.Assertion = {
    val context = EventContext.createDatabase("")
    suite.convertToAnyShouldWrapper(context.openDatabase()) shouldBe suite.empty
    suite.convertToAnyShouldWrapper(EventContext.dropDatabase("")) shouldBe suite.empty
  }
}
