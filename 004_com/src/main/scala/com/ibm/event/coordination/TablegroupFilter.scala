/*
 * Serializable record predicate matching on table group id; the id string is parsed on each call
 * and throws NumberFormatException if not numeric.
 */
package com.ibm.event.coordination

import com.ibm.event.api.messages.TablegroupRecord

@SerialVersionUID(0L)
final class TablegroupFilter(searchContext: SearchContext, tablegroupId: String) extends ((TablegroupRecord) => Boolean) with Serializable {

  def matchesTablegroupId(record: TablegroupRecord) =

    record.getTablegroupID == tablegroupId.toInt

  def apply(record: TablegroupRecord): Boolean = matchesTablegroupId(record)

}
