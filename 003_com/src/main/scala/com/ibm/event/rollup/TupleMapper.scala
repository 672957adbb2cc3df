/*
 * Expands a (packed, value) pair into a (key, index, value) triple, splitting the packed Long with
 * PackingCodec.unpack and passing the value through unchanged.
 */
package com.ibm.event.rollup

class TupleMapper extends (((Long, Long)) => (Long, Int, Long)) with Serializable {

  def expandTuple(tuple: (Long, Long)): (Long, Int, Long) = {
    val (packed, value) = tuple
    val (key, index) = PackingCodec.unpack(packed)
    (key, index, value)
  }

  override def apply(tuple: (Long, Long)): (Long, Int, Long) = expandTuple(tuple)
}
