/*
 * Adapts an EventSession to the HiveContext API, tying the context to one database name. Callers
 * with a Scala or Java SparkContext get a session built after the Hive catalog setting is forced
 * on.
 */
package org.apache.spark.sql.hive.ibm.event

import org.apache.spark.SparkContext
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.ibm.event.EventSession

class EventHiveContext (
                            private[this] val sparkSession: EventSession,
                            private[this] val dbName: String
                          ) extends HiveContext(sparkSession: SparkSession) {

  def this(sc: SparkContext, dbname:String) {
    // The conf is set inside the argument block, so the Hive catalog setting is in place before
    // the EventSession is constructed from this SparkContext.
    this(new EventSession({ sc.conf.set("spark.sql.catalogImplementation", "hive"); sc }, dbname), dbname)
  }

  def this(sc: JavaSparkContext, dbname:String) {
    this(sc.sc, dbname)
  }

  override def newSession(): EventHiveContext = {
    // The new session reuses this SparkContext and dbName.
    new EventHiveContext(sparkSession.sparkContext, dbName)
  }

  def getSession() : EventSession = {
    sparkSession
  }
}
