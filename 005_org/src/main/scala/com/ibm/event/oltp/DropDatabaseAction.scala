/*
 * Serializable zero-argument action that drops the database through EventContext and returns the
 * optional EventError it reports.
 */
package com.ibm.event.oltp

private[oltp] final class DropDatabaseAction(catalogTestBase: CatalogTestBase)
  extends Function0[Option[com.ibm.event.oltp.EventError]] with Serializable {
  final def apply(): Option[com.ibm.event.oltp.EventError] = EventContext.dropDatabase("")
}
