/*
 * Merges incoming enum values into one current value. An Unset or Neutral current value takes the
 * incoming one, an equal value is kept, and a Neutral input leaves the current value unchanged.
 */
package org.apache.spark.sql.ibm.event

import scala.runtime.AbstractFunction1

private[event] final class EnumValueSetter(var current: Enum.Value)
    extends AbstractFunction1[Enum.Value, Unit] {

  def setValue(elem: Enum.Value): Unit = {
    current match {
      case Enum.Unset =>
        current = elem

      case `elem` =>
        current = elem

      case Enum.Neutral =>
        current = elem

      case _ if elem == Enum.Neutral =>
        current = current

      // Any other pair of different values throws.
      case _ =>
        throw new EventException(EnumValueSetter.message, ErrorMessages.invalidCombination)
    }
  }

  override def apply(elem: Enum.Value): Unit = setValue(elem)
}

// Companion object of EnumValueSetter
object EnumValueSetter {
  private final val message = ""
}
