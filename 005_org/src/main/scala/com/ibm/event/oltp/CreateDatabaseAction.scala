/*
 * Creates a database and stores the returned EventContext in suite.eventContext, which
 * CreateTableWithIndexAssertion later reads, so this action must run first. The name is built once
 * by XORing each character with 45 XOR a value picked by index % 7.
 */
package com.ibm.event.oltp

final private class CreateDatabaseAction(suite: CatalogTestBase) extends (() => Unit) {

  override def apply(): Unit =
    suite.eventContext = EventContext.createDatabase(CreateDatabaseAction.databaseName)

}

private object CreateDatabaseAction {
  private val databaseName = {
    val array = "".toCharArray
    var index = 0
    while (index < array.length) {
      array(index) = (array(index).toInt ^ (45 ^ {
        (index % 7: @annotation.switch) match {
          case 0 =>
            112
          case 1 =>
            51
          case 2 =>
            12
          case 3 =>
            112
          case 4 =>
            89
          case 5 =>
            2
          case _ =>
            42
        }
      })).toChar
      index = index + 1
    }
    new String(array).intern()
  }
}
