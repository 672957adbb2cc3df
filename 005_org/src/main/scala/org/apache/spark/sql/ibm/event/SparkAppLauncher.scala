package org.apache.spark.sql.ibm.event

object SparkAppLauncher {

  /**
   * The main method.
   * @param args the arguments
   */
  def main(args: Array[String]): Unit = {
    EventApp.run(args)
  }
}
