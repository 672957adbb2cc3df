// Stand-in helper of the engine scripts in stubs/appData (simpleTableGen.sh): creates a database,
// unless the engine has it already, and a table in it, through the project's EventContext.
// Run: bin/run stubs.TableGen <database> <table> "<columns, as Spark DDL>" <sharding columns> <primary key columns>
// (column lists comma-separated)
package stubs

import org.apache.spark.sql.types.StructType

import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.EventContext

object TableGen {

  def main(args: Array[String]): Unit = {
    val Array(dbName, tableName, columns, sharding, pk) = args
    if (!EventContext.getNamesOfDatabases(60000).contains(dbName)) EventContext.createDatabase(dbName)
    val context = EventContext.getEventContext(dbName)
    val error = context.openDatabase().orElse(
      context.createTable(TableSchema(tableName, StructType.fromDDL(columns), sharding.split(","), pk.split(","))))
    EventContext.cleanUp()
    error match {
      case Some(e) => println(s"table $dbName.$tableName not created: $e"); sys.exit(1)
      case None => println(s"table $dbName.$tableName created")
    }
  }
}
