/*
 * Returns the companion's fixed prefix followed by the suffix given at construction, built again
 * on each call.
 */
package org.apache.spark.sql.ibm.event

import scala.runtime.AbstractFunction0

private[event] final class PrefixedStringSupplier(suffix: String) extends AbstractFunction0[String] {
  override def apply(): java.lang.String = s"${PrefixedStringSupplier.prefix}$suffix"

}

// Companion object of PrefixedStringSupplier
object PrefixedStringSupplier {
  private final val prefix = ""
}
