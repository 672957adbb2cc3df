/*
 * Serializable check that, for one result value, records every listed key whose stored value
 * matches and fails when none does.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions._

object RequiredKeyChecker {

  private val MESSAGE_PARTS =

    Array("", "")
}

@SerialVersionUID(0L)
final class RequiredKeyChecker(val owner: StreamBlock, keys: java.util.List[String], var resultList: scala.collection.mutable.ArrayBuffer[MatchedEntry]) extends ((Option[Int]) => Unit) with Serializable {

  def verifyPresent(result: Option[Int]) {

    var present = false

    keys.foreach {

      key =>

        val qualifiedKey = owner.getKey + Constants.keyPrefix.getKey + key

        // The result must be defined, since get on None throws; its string form is compared with
        // the stored value, so a result of Some(7) matches a key whose stored value is "7".
        if (owner.getStore.exists(qualifiedKey) && owner.getStore.get(qualifiedKey) == result.get.toString) {

          resultList += new MatchedEntry(owner.getStore, key, qualifiedKey)

          present = true

        }

    }

    // Every matching key is appended before this test runs, so several matches add several
    // entries, while zero matches raise an exception whose message is built from the owner's slot.
    if (!present) {

      throw new Exception(new StringContext(RequiredKeyChecker.MESSAGE_PARTS: _*).s(owner.getSlot))

    }
  }

  def apply(result: Option[Int]): Unit = verifyPresent(result)

}
