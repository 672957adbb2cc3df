/*
 * Builds and runs one SQL statement per table name on the parent unit's Spark session. The
 * statement is assembled from fragments that the companion object decodes once. The fragments are
 * interleaved with the database name, the schema's table name, the given table name and that
 * table's path under the unit's root path.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.Path

private[rollup] object TableSqlRunner {
  // two encoded blobs of length-prefixed pieces, each xor-decoded with its own key
  @transient private val sqlFragments = {
    val enc = new Array[String](4)
    var encIdx = 0
    // Only the first piece of each blob has its length given here; each later piece's length is
    // read from the char just before it.
    for ((encArr, firstLen, encKey) <- List(("", 26, 112), ("", 44, 115))) {
      val encLim = encArr.length
      var encLen = firstLen
      var encOff = 0
      var more = true
      while (more) {
        val chars = encArr.substring(encOff, encOff + encLen).toCharArray
        var encMul = 0
        while (chars.length > encMul) {
          // Each char is XORed with the blob key, and that key is further XORed with one of seven
          // values cycling by the char's position within its piece.
          chars(encMul) = (chars(encMul) ^ (encKey ^ {
            encMul % 7 match {
              case 0 => 27
              case 1 => 39
              case 2 => 88
              case 3 => 77
              case 4 => 29
              case 5 => 91
              case _ => 33
            }
          })).asInstanceOf[Char]
          encMul += 1
        }
        // intern keeps one shared copy of each decoded fragment.
        enc(encIdx) = new String(chars).intern
        encIdx += 1
        encOff += encLen
        if (encOff < encLim) {
          encLen = encArr.charAt(encOff)
          encOff += 1
        } else {
          more = false
        }
      }
    }
    enc
  }
}

@SerialVersionUID(0L)
private[rollup] class TableSqlRunner(parent: RollUpUnit) extends ((String) => Cpackage.DataFrame) with Serializable {

  /**
    * run the generated sql for the given table name
    */
  private def runSql(tableName: String) = {
    val sqlR = parent.session
    val sqlT = TableSqlRunner.sqlFragments
    // Fragments are used in order 3, 2, 0, 1, and the database name and schema table name are
    // joined with no separator between them.
    val sqlQ = s"${sqlT(3)}${parent.databaseName}${parent.tableSchema.tableName}${sqlT(2)}${tableName}${sqlT(0)}${new Path(parent.rootPath, tableName).toString}${sqlT(1)}"
    // stripMargin removes leading whitespace up to a | on each line of the assembled text before
    // Spark parses it.
    sqlR.sql(sqlQ.stripMargin)
  }

  def apply(tableName: String) = runSql(tableName)
}
