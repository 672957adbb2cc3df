package org.apache.spark.sql.hive.thriftserver.ibm.event

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2

/**
 * Starts the JDBC/Thrift SQL server over the given context, through Spark's own HiveThriftServer2.
 */
object EventHiveThriftServer2 {

  def startWithContext(sqlContext: SQLContext): HiveThriftServer2 = {
    HiveThriftServer2.startWithContext(sqlContext)
  }
}
