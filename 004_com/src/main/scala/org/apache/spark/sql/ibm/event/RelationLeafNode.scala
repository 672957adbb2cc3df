/*
 * A Catalyst leaf node that stands for a LogicalRelation under a given name. It reports the given
 * attributes as output and takes its statistics from the relation. Its printed form is a masked
 * label followed by the name, and that label comes from a segment table the companion builds once.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{ LeafNode, Statistics }

case class RelationLeafNode(relation: org.apache.spark.sql.execution.datasources.LogicalRelation, outputAttrs: Seq[Attribute], name:String) extends LeafNode {
  override def output: Seq[Attribute] = outputAttrs

  override def toString: String = {
    val f = RelationLeafNode.strings
    f(1) + name 
  }

  /**
   * maxFields is ignored, so plan trees show the same text as toString.
   */
  override def simpleString(maxFields: Int): String = toString
  
  override def computeStats(): Statistics = relation.stats

}

/**
 * Extending the function type keeps the companion usable as a three-argument constructor function.
 */
object RelationLeafNode extends ((org.apache.spark.sql.execution.datasources.LogicalRelation, Seq[Attribute], String) => RelationLeafNode) {
  
    // length-prefixed segments of one masked literal, unmasked at class load
    private val strings = {
        val keys = Array(48, 18, 109, 115, 19, 43, 36)
        val ss = new Array[String](2)
        var i = 0
        val s = ""
        // The first segment is 13 chars long. After each segment, the char that follows holds the
        // length of the next segment, and b steps past that char before the next substring.
        var c: Int = '\r'
        var b = -1
        var more = true
        while (more) {
            b += 1
            val cs = s.substring(b, b + c).toCharArray
            for (j <- cs.indices) cs(j) = (cs(j) ^ (26 ^ keys(j % 7))).toChar
            ss(i) = new String(cs).intern
            i += 1
            b += c
            if (b < s.length) c = s charAt b
            else more = false
        }
        ss
    }
  
}
