package com.ibm

package object event {
  /** The 004 catalog's name for EventException. */
  type CatalogException = EventException
}
