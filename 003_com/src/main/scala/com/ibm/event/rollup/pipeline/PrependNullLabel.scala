/*
 * Ignores the pair's first element and prepends null to its sequence.
 */
package com.ibm.event.rollup.pipeline

private[pipeline] final class PrependNullLabel extends (((Any, Seq[String])) => Seq[String]) with Serializable {
  override def apply(pair: (Any, Seq[String])) = null +: pair._2
}
