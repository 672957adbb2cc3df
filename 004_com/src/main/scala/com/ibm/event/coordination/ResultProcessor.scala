/*
 * Serializable function that hands one result value to a CandidateChecker, which is applied to
 * each candidate name in list order.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions._

@SerialVersionUID(0L)
final class ResultProcessor(val owner: StreamBlock, var resultRef: AnyRef, candidates: java.util.List[String]) extends ((Option[Int]) => Unit) with Serializable {

  def processResult(result: Option[Int]) {

    candidates.foreach(new CandidateChecker(this, result))
  }

  def apply(result: Option[Int]): Unit = processResult(result)

}
