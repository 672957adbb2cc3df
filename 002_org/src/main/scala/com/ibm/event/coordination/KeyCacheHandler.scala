/*
 * Tests one key suffix against the owner's storage. If the stored value under the full key equals
 * the current version's string, it records a `KeyValueEntry` and ends the enclosing caller,
 * returning that full key.
 */
package com.ibm.event.coordination

import scala.runtime.{AbstractFunction1, NonLocalReturnControl}

private final class KeyCacheHandler(
  owner: BlockReader,
  returnKey: AnyRef) extends AbstractFunction1[String, Unit] with Serializable {
  def handleKey(_key: String) = {
    // Name "a", prefix name "p:" and suffix "k" give the full key "ap:k".
    val key: String = owner.getName2 + CacheKeys.prefix.getName2 + _key
    if (owner.getStorage.contains(key)) {
      if (owner.getStorage.get(key) == owner.getVersionValue.get.toString) {
        owner.addEntry(new KeyValueEntry(owner.getStorage, _key, key))
        // returns the matched key from the enclosing caller
        throw new NonLocalReturnControl(returnKey, key)
      }
    }
  }

  override def apply(arg1: String) = {
    handleKey(arg1)
  }
}
