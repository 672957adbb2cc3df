/*
 * Lookup contract for a catalog: its root, a record by name, and a record by name and version.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.CatalogRoot
import com.ibm.event.api.model.NamedRecord
import com.ibm.event.api.model.VersionedRecord

trait EventCatalog {

  def getCatalogRoot(): CatalogRoot

  def findEntry(name: String): Option[NamedRecord]

  def findVersionedEntry(name: String, version: String): Option[VersionedRecord]
}
