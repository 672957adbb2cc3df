/*
 * Prepends the pair's string to its sequence, e.g. (x, [y]) gives [x, y].
 */
package com.ibm.event.rollup.pipeline

private[pipeline] final class PrependStringLabel extends (((String, Seq[String])) => Seq[String]) with Serializable {
  override def apply(pair: (String, Seq[String])) = pair._1 +: pair._2
}
