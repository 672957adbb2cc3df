/*
 * A Catalyst leaf node that wraps an EventSource, a tag, a SqlSink, a logical plan and byte blobs.
 * Its output and statistics come from the wrapped plan. toString places three masked labels before
 * the source's class name, the output attributes and the plan. The companion fills the label table
 * once from two masked literals.
 */
package org.apache.spark.sql
package ibm
package event

import catalyst.expressions.Attribute
import catalyst.plans.logical.{LogicalPlan, LeafNode, Statistics}
import org.apache.spark.sql.eventsource.EventSource


case class SourcePlanLeafNode(source: EventSource, tag:String, options: SqlSink,plan: LogicalPlan, blobs: Seq[Array[Byte]]) extends LeafNode {
  override def output: Seq[Attribute] = plan.output

  override def toString: String = {
    val f = SourcePlanLeafNode.strings
    // Slot 0 is not read here. Slots 1 to 3 precede the class name, the output and the plan.
    f(1) + source.getClass.getName + f(2) + output + f(3) + plan + "" 
  }

  override def simpleString(maxFields: Int): String = toString
  
  override def computeStats(): Statistics = plan.stats

}

object SourcePlanLeafNode extends ((EventSource, String, SqlSink, LogicalPlan, Seq[Array[Byte]]) => SourcePlanLeafNode) {
  
  // two masked literals of length-prefixed segments, each with its own mask, unmasked at class load
  private val strings = {
    val keys = Array(27, 45, 126, 36, 99, 75, 106)
    val ss = new Array[String](4)

    var i = 0
    // Each tuple gives a literal, the length of its first segment and its mask. Because i is not
    // reset, the second literal's segments follow the first's in ss.
    for ((s, first, mask) <- Seq(("", 14, 25), ("", 30, 62))) {
      var c: Int = first
      var b = -1
      var more = true
      while (more) {
        b += 1
        val cs = s.substring(b, b + c).toCharArray
        for (j <- cs.indices) cs(j) = (cs(j) ^ (mask ^ keys(j % 7))).toChar
        ss(i) = new String(cs).intern
        i += 1
        b += c
        if (b < s.length) c = s charAt b
        else more = false
      }
    }
    ss
  }
  
}
