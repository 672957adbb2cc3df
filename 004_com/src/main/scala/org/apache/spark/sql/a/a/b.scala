package org.apache.spark.sql.a.a

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LeafNode
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.Statistics

/**
 * Leaf node wrapping a relation together with the logical plan it stands for;
 * output and statistics come from that plan.
 */
case class b(d: org.apache.spark.sql.d.b, e: LogicalPlan)
    extends LeafNode {

  override def output: Seq[Attribute] = e.output

  override def toString =
    b.strings(2) + d.getClass.getName + b.strings(1) + output + b.strings(3) + e + ""

  override def simpleString = toString

  override def statistics: Statistics = e.statistics
}

object b extends ((org.apache.spark.sql.d.b, LogicalPlan) => b) {

  // Reverses the XOR mask of one packed chunk
  private def decode(chunk: String, key: Int): String = {
    val chars = chunk.toCharArray
    for (i <- chars.indices) {
      val mask = i % 7 match {
        case 0 => 121
        case 1 => 47
        case 2 => 4
        case 3 => 65
        case 4 => 40
        case 5 => 44
        case _ => 56
      }
      chars(i) = (chars(i) ^ (key ^ mask)).toChar
    }
    new String(chars).intern
  }

  // Splits a packed literal into chunks, each one preceded by its length
  private def unpack(packed: String, firstLength: Int, key: Int): Seq[String] = {
    val result = ArrayBuffer[String]()
    var pos = 0
    var length = firstLength
    var more = true
    while (more) {
      result += decode(packed.substring(pos, pos + length), key)
      pos += length
      if (pos < packed.length) {
        length = packed.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    result
  }

  private val strings: Array[String] = (unpack("", 18, 46) ++ unpack("", 21, 117)).toArray
}
