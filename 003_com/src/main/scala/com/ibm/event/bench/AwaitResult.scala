/*
 * Waits without timeout for an insert future's result; a null future, as the completion handler
 * leaves, gives Unit.
 */
package com.ibm.event.bench

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

import com.ibm.event.oltp.InsertResult

class AwaitResult extends ((Future[InsertResult]) => Any) with Serializable {
  override def apply(future: Future[InsertResult]): Any = future match {
    case null => ()
    case f => Await.result(f, Duration.Inf)
  }
}
