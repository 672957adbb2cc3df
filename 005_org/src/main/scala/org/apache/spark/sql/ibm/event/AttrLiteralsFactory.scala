/*
 * Companion-style function object that builds AttrLiterals from an attribute, its literals and an
 * expression. As a Function3, it can be passed wherever such a constructor function is expected.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Expression, Literal}

object AttrLiteralsFactory
    extends ((AttributeReference, Seq[Literal], Expression) => AttrLiterals)
    with Serializable {

  override def apply(attribute: AttributeReference,
                     literals: Seq[Literal],
                     expression: Expression): AttrLiterals =
    new AttrLiterals(attribute, literals, expression)

  /**
   * A null argument gives None, so a pattern match falls through instead of throwing; otherwise
   * the three fields come back in constructor order.
   */
  def unapply(attrLiterals: AttrLiterals): Option[(AttributeReference, Seq[Literal], Expression)] =
    if (attrLiterals eq null)
      None
    else
      Some((attrLiterals.attribute, attrLiterals.literals, attrLiterals.expression))

  override def toString = ""
}
