/*
 * Drops the Long key and reduces each (Long, Int, Long) triple to its last two fields, paired with
 * a fixed String; e.g. (5, Array((5, 1, 9))) yields Array((1, 9)).
 */
package com.ibm.event.rollup

class TupleArrayMapper extends (((Long, Array[(Long, Int, Long)])) => (String, Array[(Int, Long)])) with Serializable {
  override def apply(tuple: (Long, Array[(Long, Int, Long)])): (String, Array[(Int, Long)]) = tuple match {
    case (_, triples) =>
      val jsonData = triples.map { triple => (triple._2, triple._3) }
      ("", jsonData)
  }
}
