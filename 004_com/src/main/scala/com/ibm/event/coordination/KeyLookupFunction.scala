/*
 * Serializable per-key check that builds a qualified store key and, on a match, ends the caller's
 * iteration early by throwing a control exception that carries the matched entry.
 */
package com.ibm.event.coordination

@SerialVersionUID(0L)
final class KeyLookupFunction(owner: StreamBlock, returnKey: AnyRef) extends ((String) => Unit) with Serializable {

  def checkKey(key: String) {

    val qualifiedKey = owner.getKey + Constants.keyPrefix.getKey + key

    // A key matches only if its qualified entry exists, its stored value equals the owner's
    // version rendered as a string, and a companion entry with the secondary-name suffix also
    // exists; the owner's version must be defined or get throws.
    if (owner.getStore.exists(qualifiedKey) && owner.getStore.get(qualifiedKey) == owner.getVersion.get.toString && owner.getStore.exists(qualifiedKey + Settings.instance.getSecondaryName)) {

      // The exception is tagged with the caller's returnKey, so only that caller's catch turns it
      // into a result.
      throw new scala.runtime.NonLocalReturnControl(returnKey, new MatchedEntry(owner.getStore, key, qualifiedKey))
    }
  }

  def apply(key: String): Unit = checkKey(key)

}
