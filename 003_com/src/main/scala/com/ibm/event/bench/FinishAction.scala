package com.ibm.event.bench

/**
 * Quits the command line application.
 */
class FinishAction(app: CommandLineApp) extends (() => Unit) {

  def apply(): Unit = app.quit()

}
