/*
 * Removes a key from the shared map and returns its comparison; the key must be present, since get
 * on the resulting None throws NoSuchElementException.
 */
package org.apache.spark.sql.ibm.event

import scala.collection.mutable.HashMap

@SerialVersionUID(0L)
final private class EntryRemover(entries: HashMap[String, AttributeComparison]) extends ((String) => AttributeComparison) with Serializable {
  final override def apply(s: String): AttributeComparison = EntryRemover.this.entries.remove(s).get
}
