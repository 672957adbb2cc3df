/*
 * Builds a PlanRequest from a source of type b, a label, a ConversionContext, a logical plan and
 * byte-array payloads. The extractor returns the same five fields in the same order.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.c.b
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object PlanRequestFactory extends ((b, String, ConversionContext, LogicalPlan, Seq[Array[Byte]]) => PlanRequest) with Serializable {
  override def apply(source: b, label: String, conversion: ConversionContext, plan: LogicalPlan, payloads: Seq[Array[Byte]]): PlanRequest =
    new PlanRequest(source, label, conversion, plan, payloads)
  /**
   * A null request yields None rather than a NullPointerException.
   */
  def unapply(request: PlanRequest): Option[(b, String, ConversionContext, LogicalPlan, Seq[Array[Byte]])] =
    if (request eq null)
      None
    else
      Some((request.source, request.label, request.conversion, request.plan, request.payloads))
  override def toString = ""
}
