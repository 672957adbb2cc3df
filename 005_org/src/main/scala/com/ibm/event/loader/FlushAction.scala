/*
 * Applying this no-argument function calls runLoader on the LoaderMain object it was given.
 */
package com.ibm.event.loader

final class FlushAction(owner: LoaderMain.type) extends Function0[Unit] {
  def apply(): Unit = {
    owner.runLoader()
  }
}
