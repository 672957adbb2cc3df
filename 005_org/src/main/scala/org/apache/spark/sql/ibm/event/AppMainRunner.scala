/*
 * Hands its arguments unchanged to SchemaCacheDemo.main.
 */
package org.apache.spark.sql.ibm.event

object AppMainRunner {

  def main(args: Array[String]): Unit = {
    SchemaCacheDemo.main(args)
  }

}
