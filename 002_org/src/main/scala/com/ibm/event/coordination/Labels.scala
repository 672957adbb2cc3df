/*
 * String constants; BlockReader puts emptyA and emptyB around the slot index in its debug message.
 */
package com.ibm.event.coordination

object Labels {

  val emptyA = ""

  val label5 = ""

  val label10 = ""

  val label12 = ""

  val label2 = ""

  val label4 = ""

  val label13 = ""

  val label1 = ""

  val label11 = ""

  val label7 = ""

  val label14 = ""

  val label3 = ""

  val label8 = ""

  val label0 = ""

  val label9 = ""

  val label6 = ""

  val emptyB = ""

}
