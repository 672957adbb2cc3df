package com.ibm.event.catalog

import scala.runtime.AbstractFunction1

/*
 * Returns the parsed string unchanged.
 */
final class IdentityString extends AbstractFunction1[String, String]
    with Serializable {

  override def apply(value: String): String = value
}
