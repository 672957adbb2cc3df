/*
 * Registers a completion callback on a future through the global execution context. Success is
 * ignored, and failure is rethrown wrapped in a RuntimeException.
 */
package com.ibm.event.rollup

import scala.concurrent.Future
import scala.util.{Failure, Success}
import scala.concurrent.ExecutionContext.Implicits.global

class FutureCompletionHandler extends (Future[Any] => Unit) with Serializable {
  
  def attachListener(future: Future[Any]) {
    future.onComplete {
      case Success(result) => 
      // The callback runs on an execution-context thread after apply has returned, so the rethrown
      // exception does not reach the caller of apply.
      case Failure(e) => throw new RuntimeException(e)
    }
  }
  
  override def apply(future: Future[Any]): Unit = {
    attachListener(future)
  }
  
}
