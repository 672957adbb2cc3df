/*
 * Creates a database through EventContext under a name built once from XOR-ed characters, and
 * hands the resulting context to the suite so that later steps use it.
 */
package com.ibm.event.oltp

private final class CreateDatabaseAction(suite: CatalogTestSuite)
    extends (() => Unit) with Serializable {

  override def apply: Unit =
    suite.setContext(EventContext.createDatabase(CreateDatabaseAction.databaseName))
}

private object CreateDatabaseAction {

  // Each character is XOR-ed with the key and a position-dependent mask.
  private final val databaseName: String = {
    val chars = "".toCharArray
    for (i <- chars.indices)
      // Only i % 7 reaches keyMask, so the mask repeats every seven characters and never falls
      // outside cases 0 to 6.
      chars(i) = (chars(i) ^ (84 ^ keyMask(i % 7))).toChar
    new String(chars).intern()
  }

  private[this] def keyMask(k: Int) = k match {
    case 0 => 90
    case 1 => 45
    case 2 => 64
    case 3 => 2
    case 4 => 58
    case 5 => 108
    case 6 => 51
  }
}
