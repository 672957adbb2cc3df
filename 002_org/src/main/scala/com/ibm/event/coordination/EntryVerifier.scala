/*
 * Checks that at least one condition in `entries` matches a given version map, and fails
 * otherwise. `verifyMatched`, which `apply` calls, runs a `KeyMatchVisitor` over each condition.
 * Each visitor shares this instance and one `matched` flag. If no visitor sets the flag, it throws
 * an exception whose message wraps the cache index in two text parts from the companion object.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer
import scala.runtime.{AbstractFunction1, BooleanRef, ObjectRef}

private final class EntryVerifier(
  cache: BlockReader,
  entries: java.util.List[Condition],
  val result: ObjectRef[Boolean]) extends AbstractFunction1[Option[Any], Unit]
                                                               with Serializable {
  def getCache: BlockReader = this.cache

  def verifyMatched(versionMap: Option[Any]) = {
    // The flag starts false, so an empty `entries` list always ends in the exception below.
    val matched = BooleanRef.create(false)
    (entries) foreach new KeyMatchVisitor(this, matched, versionMap)
    if (!matched.elem) {
      // The cache index is placed between the two stored message parts.
      throw new Exception(new StringContext(EntryVerifier.messages(0), EntryVerifier.messages(1)).s(cache.getIndex))
    }
  }

  override def apply(arg1: Option[Any]) = {
    verifyMatched(arg1)
  }
}

private object EntryVerifier {
  /**
   * Built once, when the object initialises, into a two-slot array filled in order.
   */
  private val messages: Array[String] = {
    val _tmp = ""

    val _data = new Array[String](2)

    var _i = 0
    var _len: Int = 6
    var _pos = 0
    var _more = true

    // each chunk is XOR-decoded; the char following a chunk holds the next chunk's length
    while (_more) {
      val _z = _tmp.substring(_pos, _pos + _len).toCharArray
      var _j = 0
      while (_j < _z.length) {
        val _k = (_j % 7) match {
          case 0 => 29
          case 1 => 48
          case 2 => 25
          case 3 => 36
          case 4 => 41
          case 5 => 120
          case _ => 94
        }
        _z(_j) = (_z(_j) ^ (76 ^ _k)).toChar
        _j = _j + 1
      }
      _data(_i) = new String(_z).intern
      _i = _i + 1
      _pos = _pos + _len
      if (_pos < _tmp.length) {
        _len = _tmp.charAt(_pos)
        _pos = _pos + 1
      } else {
        _more = false
      }
    }
    _data
  }
}
