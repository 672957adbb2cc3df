/*
 * Builds a ResolvedTableSchema from a parsed chain of table-definition values. It takes the
 * database, tenant id, table name, uuid, fields, keys, indexes, sharding clause, dictionary
 * columns and version by position. It resolves any named sharding index against the declared
 * indexes and keeps partitioning keys in field order. It then links each index back to the new
 * schema and sets the version. A sharding index that cannot be found raises EventException.
 */
package com.ibm.event.catalog

import scala.collection.mutable.ListBuffer

import org.apache.spark.sql.types.{StructField, StructType}

import com.ibm.event.EventException

@SerialVersionUID(0L)
private[catalog] final class TableSchemaBuilder
  extends ((String ~ String ~ Option[String] ~ String ~ String ~ String ~ String ~ String ~
    Option[String] ~ List[StructField] ~ Option[List[String]] ~ Option[List[IndexSpecification]] ~
    Option[(List[String], Option[String])] ~ Option[List[String]] ~ String) => ResolvedTableSchema)
    with Serializable {

  override def apply(s: String ~ String ~ Option[String] ~ String ~ String ~ String ~ String ~
    String ~ Option[String] ~ List[StructField] ~ Option[List[String]] ~
    Option[List[IndexSpecification]] ~ Option[(List[String], Option[String])] ~
    Option[List[String]] ~ String):
      ResolvedTableSchema = {
    s match {
      // The match is positional: the wildcards skip values this builder ignores, so reordering the
      // chain's type silently changes which value lands in each name.
      case _ ~ db ~ _ ~ tId ~ tab ~ uId ~ _ ~ _ ~ _ ~
          fields ~ partKeys ~ indexes ~ shardOpt ~ dictCols ~ schemaVers =>

        // Two steps:
        // - look up the sharding index name optionally specified by the user
        // - if an index name is specified, look up the index specification for it
        val (shardingColumns, shardSpecOpt) = shardOpt match {
          // Sharding columns are kept whether or not an index name is given; only a named index
          // must match one of the declared indexes by exact name.
          case Some((cols, optSize)) => optSize match {
            case Some(shardIndexName) =>
              val shardSpecOpt = indexes match {
                case None =>
                  // The message puts the index name between the first two decoded parts.
                  throw new EventException(
                    StringContext(TableSchemaBuilder.messages(0),
                      TableSchemaBuilder.messages(1)).s(shardIndexName))
                case Some(indexSpecs) =>
                  val shardSpecOpt = indexSpecs.find{ case indexSpec =>
                    indexSpec.indexName.equals(shardIndexName)
                  }
                  // A name with no matching index fails here rather than leaving the sharding
                  // constraint silently unset.
                  if (shardSpecOpt.isEmpty)
                    throw new EventException(
                      StringContext(TableSchemaBuilder.messages(2),
                        TableSchemaBuilder.messages(3)).s(shardIndexName))
                  shardSpecOpt
              }
              (cols, shardSpecOpt)
            case None => (cols, None)
          }
          case None => (List.empty[String], None)
        }

        val tableSchema = new ResolvedTableSchema(schemaName = db,
          schemaType = StructType(fields),
          partitioningKeys = if (partKeys.isDefined) {
            // The result follows field order and drops unknown names: fields a, b, c with keys
            // List(c, a, x) give List(a, c).
            fields.filter(field => partKeys.get.contains(field.name)).map(_.name)
          } else {
            List.empty[String]
          },
          shardingColumns = shardingColumns,
          tenantId = tId.toLong,
          tableName = tab,
          uuid = uId.toLong,
          indexSpecs = indexes.getOrElse(Nil),
          shardingIndexNameAndConstraint = shardSpecOpt,
          tableType = dictCols)
        // Each index gets a back-reference to this schema, so the schema must be fully built
        // first.
        if (indexes.isDefined) {
          indexes.get.foreach { index =>
            index.tableSchema = tableSchema
          }
        }
        // The version, like tenant id and uuid, must be numeric text, or toLong throws
        // NumberFormatException.
        tableSchema.setSchemaVersion(schemaVers.toLong)
        tableSchema
    }
  }
}

private[catalog] object TableSchemaBuilder {

  /**
    * Message parts for a sharding index that cannot be resolved; the texts are kept encoded.
    */
  private val messages: Array[String] =
    (decode("", 75) ++ decode("", 16)).toArray

  // Each encoded text holds length-prefixed parts; the first part is 18 characters long.
  private def decode(encoded: String, key: Int): List[String] = {
    val mask = Array(49, 68, 69, 113, 123, 93, 117)
    val parts = ListBuffer[String]()
    var pos = 0
    // Each part after the first is preceded by one character whose code gives that part's length.
    var length = 18
    var more = true
    while (more) {
      val chars = encoded.substring(pos, pos + length).toCharArray
      for (i <- chars.indices) chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
      parts += new String(chars).intern()
      pos += length
      if (pos < encoded.length) {
        length = encoded.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    parts.toList
  }
}
