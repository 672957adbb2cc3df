package com.ibm.event.catalog

import java.nio.{ByteBuffer, ByteOrder}

import scala.util.{Failure, Success, Try}
import scala.util.parsing.combinator.JavaTokenParsers

import org.apache.spark.sql.types._

import com.ibm.event.EventException
import com.ibm.event.api.{EventClient, EventResult, ResponseQueue, ServerAddress}
import com.ibm.event.api.message.EventMessage.QueryPayload
import com.ibm.event.coordination.{ Manager, ZkUtil }

/**
 * object for the event catalog: parses and retrieves table schemas
 */
object EventCatalog {

  /**
   * parser for schema String/file
   */
  private[catalog] object SchemaFileParser extends JavaTokenParsers {
    // the name the 005 parser pieces reach the parser by
    val parsers: SchemaFileParser.type = this

    /**
     * parseAll requires the whole input to be consumed, so trailing text is a parse error.
     */
    def apply(input: String): ResolvedTableSchema =
      parseAll(tableSpec, input) match {
        case Success(result, _) => result
        case failure: NoSuccess =>
          throw new EventException(failure.msg)
      }

    /*
     * TXN_TableSpec := "FormatVersion" NUMBER "Table" IDENTIFIER "IsSynopsisTable"?
     *                  "TableID" NUMBER "TableGroupName" IDENTIFIER "TableGroupID" NUMBER
     *                  "BlockSize" NUMBER "BankStrideSize" NUMBER "UseNativeFormat"?
     *                  TTLSpec?
     *                  ColumnSpec+ ShardKeySpec? IndexSpec* PrimaryKeySpec? PartitionKeySpec?
     *                  "SchemaVersion" NUMBER
     */
    def tableSpec: Parser[ResolvedTableSchema] =
      (("FormatVersion" ~> wholeNumber) ~ ("Table" ~> ident) ~
        opt("IsSynopsisTable") ~
        ("TableID" ~> wholeNumber) ~ ("TableGroupName" ~> ident) ~
        ("TableGroupID" ~> wholeNumber) ~ ("BlockSize" ~> wholeNumber) ~
        ("BankStrideSize" ~> wholeNumber) ~ opt("UseNativeFormat") ~
        opt(ttlSpec) ~ rep1(columnSpec) ~ opt(shardKeysSpec) ~
        opt(rep1(indexSpec)) ~ opt(primaryKeysSpec) ~
        opt(partitionKeysSpec) ~ ("SchemaVersion" ~> wholeNumber) ^^ {
          // FormatVersion, IsSynopsisTable, BlockSize, BankStrideSize and UseNativeFormat are
          // parsed but discarded.
          case _ ~ tableName ~ _ ~ tableID ~ tableGroupName ~ tableGroupID ~ _ ~ _ ~ _ ~
            ttl ~ fields ~ skeys ~ indexes ~ pkeys ~ partkeys ~ schemaVersion =>
            // extract sharding column names
            val shardingColNames: Seq[String] =
              if (skeys.isDefined) {
                // Names keep column declaration order, not ShardingKey order. ShardingKey names
                // that match no column are silently dropped.
                fields.filter(f => skeys.get.contains(f.name))
                  .map(f => f.name)
              } else {
                List.empty
              }

            // extract primary key column names and primary key index (if specified)
            val (pkColNames, pkIndex): (Seq[String], Option[IndexSpecification]) =
              if (pkeys.isDefined) {
                val (colList, pkIndexOption) = pkeys.get
                if (pkIndexOption.isDefined) {
                  val pkIndexName = pkIndexOption.get
                  // A UseIndex name must match one of the declared Index entries, or parsing
                  // fails. Primary key column names are not checked against the columns.
                  if (indexes.isEmpty) {
                    throw new EventException(s"primary key index $pkIndexName by no indexes available")
                  }
                  val pkIndex: Option[IndexSpecification] = indexes.get
                    .find(_.indexName.equals(pkIndexName))
                  if (pkIndex.isEmpty) {
                    throw new EventException(s"primary key index $pkIndexName not found in index list")
                  }
                  (colList, pkIndex)
                } else {
                  (colList, None)
                }
              } else {
                (List.empty, None)
              }

            // now we can construct the result
            val resolvedSchema: ResolvedTableSchema =
              new ResolvedTableSchema(tableName,
                StructType(fields),
                shardingColNames,
                pkColNames,
                tableID.toLong,
                tableGroupName,
                tableGroupID.toLong,
                indexes = indexes.getOrElse(Seq()),
                primaryKeyIndex = pkIndex,
                partitionKeys = partkeys)

            // set backpointer from index spec to resolved table schema
            if (indexes.isDefined) {
              // IndexSpecifications are built with a null tableSchema, so every index must get
              // this backpointer once the schema exists.
              indexes.get.foreach(idx => idx.tableSchema = resolvedSchema)
            }

            resolvedSchema.setSchemaVersion(schemaVersion.toLong)
            if (ttl.isDefined) {
              resolvedSchema.setTtlValue(ttl.get)
            }
            resolvedSchema
        })

    /**
     * ColumnSpec := "Column" IDENTIFIER TypeSpec
     *                (0)       (1)
     */
    def columnSpec: Parser[StructField] =
      "Column" ~> ident ~ typeSpec ^^ {
        case columnName ~ ((dataType, nullable)) => StructField(columnName, dataType, nullable)
      }

    /*
     * TypeSpec := SimpleTypeSpec | ArrayTypeSpec | MapTypeSpec
     */
    def typeSpec: Parser[(DataType, Boolean)] = simpleTypeSpec | arrayTypeSpec | mapTypeSpec
    def dataTypeWithFlag: Parser[(DataType, Boolean)] = typeSpec

    /**
     * Int[1248] accepts Int1, Int2, Int4 and Int8. VersionTime sits outside the group but is still
     * an alternative.
     */
    def simpleTypeSpec: Parser[(DataType, Boolean)] =
      (("""(Int[1248]|Boolean|Double|Real|Date|TimeStamp|(Var|FixLen)?String)|VersionTime""".r) ~
        opt(nullIndicatorSpec) ^^ {
        // With no [Null]/[NotNull] suffix, the column is not nullable.
        case tp ~ nn => (TypeMapping.getSimpleSparkTypeForSchema(tp), getNullIndicator(nn))
      })

    def arrayTypeSpec: Parser[(DataType, Boolean)] =
      ("Array" ~> opt(nullIndicatorSpec) ~ ("(" ~> typeSpec)) <~ ")" ^^ {
        // The inner typeSpec decides whether elements may be null; the outer indicator decides
        // whether the array column itself may be null.
        case nn ~ ((elementType, nullable)) => (ArrayType(elementType, nullable),
          getNullIndicator(nn))
      }

    def mapTypeSpec: Parser[(DataType, Boolean)] =
      "Map" ~> opt(nullIndicatorSpec) ~ ("(" ~> typeSpec) ~ ("," ~> typeSpec) <~ ")" ^?
        ({
          // The key's nullable flag is dropped because the guard has already proved it false.
          case nn ~ key ~ value if !key._2 =>
            val (keyType, _) = key
            val (valueType, valueNullable) = value
            (MapType(keyType, valueType, valueNullable), getNullIndicator(nn))
        }, {
          // Error message for the ^? partial function: a Map whose key type is marked [Null] is
          // rejected at parse time.
          case _ ~ key ~ _ if key._2 => s"The key $key type of a Map cannot be nullable!"
        })

    /*
     * NullIndicator := [Null] | [NotNull]
     */
    def nullIndicatorSpec: Parser[Boolean] = ("""(\[NotNull\]|\[Null\])""".r) ^^ {
      case "[Null]" => true
      case "[NotNull]" => false
      // The regex only yields the two cases above, so this fallback returns the not-nullable
      // default.
      case _ => getNullIndicator(None)
    }

    /*
     * get nullable indicator
     * @param nn Option for NullIndicator
     */
    def getNullIndicator(nn: Option[Boolean]): Boolean =
      // if no nullable indicator is specified, treat type as not nullable
      nn.getOrElse(false)
    def hasValue(nn: Option[Boolean]): Boolean = getNullIndicator(nn)
    def toNullable(nn: Option[Boolean]): Boolean = getNullIndicator(nn)

    /*
     * ShardKeySpec := "ShardingKey" ColKeySpec+
     *                  (0)            (1)
     */
    def shardKeysSpec: Parser[List[String]] =
      "ShardingKey" ~> rep1(colKeySpec) ^^ { case shardKeyNames => shardKeyNames }
    def stringListParser: Parser[List[String]] = rep1(colKeySpec)

    /*
     * PrimaryKeySpec := "PrimaryKey" ("UseIndex" IDENTIFIER)? ColKeySpec+
     *                       (0)         (1)                    (2)
     */
    def primaryKeysSpec: Parser[(List[String], Option[String])] =
      "PrimaryKey" ~> opt("UseIndex" ~> ident) ~ rep1("Column" ~> ident) ^^ {
        // opt comes first in the grammar, so the pair is swapped into (columns, indexName) to
        // match the destructuring in tableSpec.
        case primaryKeyIndexName ~ primaryKeyNames =>
          // NOTE: parameters are returned in inverse order
          (primaryKeyNames, primaryKeyIndexName)
      }

    /*
     * PartitionKeySpec := "PartitionKey" ColKeySpec+
     *                        (0)              (1)
     */
    def partitionKeysSpec: Parser[List[String]] =
      "PartitionKey" ~> rep1(colKeySpec) ^^ { case partKeyNames => partKeyNames }

    /*
     * IndexSpec := "Index" IDENTIFIER "IndexID" NUMBER
     *                (0)       (1)      (2)      (3)
     *                EqualityColumns? SortColumns? IncludeColumns?
     *                    (4)            (5)            (6)
     * EqualityColumns := "EqualityColumns" ColKeySpec+
     *                       (0)              (1)
     * SortColumns := "SortColumns" SortKeySpec+
     *                   (0)         (1)
     * IncludeColumns := "IncludeColumns" ColKeySpec+
     *                        (0)          (1)
     */
    def indexSpec: Parser[IndexSpecification] =
      "Index" ~> ident ~ ("IndexID" ~> wholeNumber) ~
        opt(("EqualityColumns" ~> rep1(colKeySpec))) ~
        opt(("SortColumns" ~> rep1(sortKeySpec))) ~
        opt(("IncludeColumns" ~> rep1(colKeySpec))) ^^ {
          // no need to insert backpointer to containing TableSchema here; will be done by caller
          case indexName ~ indexId ~ equalityColumns ~ sortColumns ~ includeColumns =>
            // A wholeNumber that is too large for Int makes toInt throw NumberFormatException.
            IndexSpecification(indexName, null, equalityColumns.getOrElse(Seq()),
              sortColumns.getOrElse(Seq()), includeColumns.getOrElse(Seq()), Some(indexId.toInt))
        }

    /*
     * ColKeySpec := "Column" IDENTIFIER
     *                  (0)       (1)
     */
    def colKeySpec: Parser[String] =
      "Column" ~> ident ^^ { case name => name }

    /*
     * SortKeySpec := "Column" IDENTIFIER ("Ascending" | "AscendingNullsFirst" | "Descending" |
     *                  (0)     (1)                (2)
     * "DescendingNullsFirst")
     *
     */
    def sortKeySpec: Parser[SortSpecification] =
      "Column" ~> ident ~ ("""(AscendingNullsFirst|Ascending|DescendingNullsFirst|Descending)""".r) ^^ {
        // default nulls ordering for ascending is "nulls last"
        case columnName ~ "Ascending" => SortSpecification(columnName, ColumnOrder.AscendingNullsLast)
        // The regex lists the NullsFirst variants before their shorter prefixes; otherwise
        // "Ascending" would match first and leave "NullsFirst" unparsed.
        case columnName ~ "AscendingNullsFirst" =>
          SortSpecification(columnName, ColumnOrder.AscendingNullsFirst)
        // default nulls ordering for descending is "nulls last"
        case columnName ~ "Descending" => SortSpecification(columnName, ColumnOrder.DescendingNullsLast)
        case columnName ~ "DescendingNullsFirst" =>
          SortSpecification(columnName, ColumnOrder.DescendingNullsFirst)
      }

    /*
     * TTLSpec := "TTL" NNNN
     */
    def ttlSpec: Parser[Long] =
      "TTL" ~> wholeNumber ^^ {
        // wholeNumber accepts a leading minus, so negative TTLs pass. Values beyond Long range
        // make toLong throw.
        case ttlValue => ttlValue.toLong
      }
  }

  /**
   * Parse the schema string to get the table schema.
   * @param dbName The database name
   * @param schemaStr The schema string
   * @throws com.ibm.event.EventException if connection to daemon fails
   */
  def getSchemaFromString(dbName: String, schemaStr: String): ResolvedTableSchema = {
    try {
      val resolvedSchema: ResolvedTableSchema = SchemaFileParser(schemaStr)

      val zkUtil = new ZkUtil()
      val zkCoordinator = new Manager(zkUtil.getEnsemble).getCoordinator
      // get the number of shards and add it into resolvedSchema
      val database = zkCoordinator.getDatabase(dbName)
      // The shard count is looked up by the numeric table group ID converted to a string.
      resolvedSchema.numShards = database.getTableGroup(resolvedSchema.tableGroupID.toString).getShardCount

      resolvedSchema

    } catch {
      // Every failure, including schema parse errors, is reported as a daemon connection failure.
      case e: Exception =>
        throw new EventException("unable to connect to daemon: " + e.getMessage)
    }
  }

  /**
   * Get the schema string from engine and create the resolved table schema.
   * @param dbName The database name
   * @param table The table name
   * @throws com.ibm.event.EventException if connection to daemon fails
   */
  def getSchema(dbName: String, table: String): ResolvedTableSchema = {
    try {
      // connect to the coordinator and collect the active daemons
      val zkUtil = new ZkUtil()
      val zkCoordinator = new Manager(zkUtil.getEnsemble).getCoordinator
      val daemonArray = zkCoordinator.getDaemons.filter(daemonEntry => daemonEntry.isActive)
      var retry = true
      var result: EventResult = null
      var client: EventClient = null
      var pos = 0
      val timeoutErrorStr = "No response after"
      while (retry) {
        try {
          // on a failure of the first attempt, retry once (with the next daemon if there is one)
          val daemon = if (daemonArray.length > 1) daemonArray(pos) else daemonArray(0)
          pos += 1
          val hostname = daemon.getHostname
          val port = daemon.getPort
          Try(EventClient.connect(new ServerAddress(hostname, port))) match {
            case Success(c) => client = c
            case Failure(reason) =>
              throw new EventException("unable to connect to engine: " + reason.getMessage, reason)
          }

          // describe table request
          val siqlString = s"{describeTable:$table}"
          result = try {
            client.request(siqlString, QueryPayload.Type.NOT_APPLICABLE, null, -1L, false)
          } catch {
            case e: Exception =>
              client.close()
              throw new EventException("client request failed: " + e.getMessage, e)
          }

          // check error code
          if (result.errorCode != 0) {
            // Only the first attempt (pos == 1) is retried, and only for error code -100 whose
            // message starts with the timeout prefix; any other engine error closes the client and
            // fails.
            if (pos == 1 && result.errorCode == -100 && (result.errMsg startsWith(timeoutErrorStr))) {
              // if the error code and message indicate timeout, the engine could be busy, so retry
              client.close()
              retry = true
            } else {
              // fail
              retry = false
              client.close()
              throw new EventException(result.errMsg)
            }
          } else {
            retry = false
          }
        } catch {
          case e: Exception =>
            // An exception thrown right after retry was set to false is rethrown here, not
            // retried. Otherwise a failure on the first attempt (pos == 1) loops once more, and a
            // failure on the second attempt is final.
            if (retry && pos == 1) {
              retry = true
            } else {
              throw new EventException("client request failed:: " + e.getMessage)
            }
        }
      }
      val responseIterator = result.iterator
      val buffer = requestSchema(responseIterator)
      // null means the describe reply held no messages.
      if (buffer == null) {
        client.close()
        throw new EventException("No schema information is received from engine")
      }
      // The byte order set on the buffer does not affect this conversion. The bytes are decoded
      // with the platform default charset.
      val schemaStr = new String(buffer.array())
      client.close()

      val resolvedSchema: ResolvedTableSchema = SchemaFileParser(schemaStr)
      // get the number of shards and add it into resolvedSchema
      val database = zkCoordinator.getDatabase(dbName)
      resolvedSchema.numShards = database.getTableGroup(resolvedSchema.tableGroupID.toString).getShardCount

      resolvedSchema

    } catch {
      // Any failure is rethrown with a "Get schema : " prefix. The original exception is not
      // attached as the cause.
      case e: Exception =>
        throw new EventException("Get schema : " + e.getMessage)
    }

  }

  // request the schema string from the response iterator of a describe table request
  private def requestSchema(responseIterator: ResponseQueue): java.nio.ByteBuffer = {
    var buffer: ByteBuffer = null
    if (responseIterator.hasNext) {
      val message = responseIterator.next()
      val queryReply = message.getQueryReply
      // The stride is copied into a heap array so buffer.array() returns exactly its bytes.
      val bytes = new Array[Byte](queryReply.getStride.size)
      queryReply.getStride.copyTo(bytes, 0)
      buffer = ByteBuffer.wrap(bytes)
      // Set the ByteOrder to LittleEndian
      buffer.order(ByteOrder.LITTLE_ENDIAN)
    }
    buffer
  }
}
