/*
 * Interactive result check for one (query, status) pair. It prints prompts, waits for a byte on
 * standard input, then runs the query and a rewritten copy through the session. Both results are
 * collected to the driver and compared as multisets. It prints both row lists if they differ, or a
 * match message if they do not, and ends by showing rows of the rewritten query.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.ibm.event.QueryResultComparer._

@SerialVersionUID(0L)
private[event] final class QueryResultComparer(session: EventSession)
    extends Function1[Tuple2[String, Boolean], Unit] with Serializable {

  def compareResults(tuple: Tuple2[String, Boolean]): Unit = {
    println(constants(2))
    // Blocks until a byte is available on standard input, so each pair is only checked after
    // someone responds.
    System.in.read()
    val Tuple2(query, status) = tuple
    println(constants(1))
    println(s"${constants(7)}${query}${constants(6)}")
    if (status) { println(constants(8)) } else { println(constants(11)) }
    val result = session.sql(query)
    // String.replace swaps every literal occurrence, not a regex match, and the query is returned
    // unchanged if the text is absent.
    val comQuery = query.replace(constants(9), constants(5))
    val compareResult = session.sql(comQuery)
    val resultArray = result.collect()
    val cresultArray = compareResult.collect()
    print(constants(10))
    // diff is multiset difference, so checking both directions also catches differing duplicate
    // counts while ignoring row order. For example, result rows [a, a, b] against [a, b] leave
    // [a], which is reported as a mismatch.
    if (resultArray.diff(cresultArray).nonEmpty ||
        cresultArray.diff(resultArray).nonEmpty) {
      val diffMessage =
        s"${constants(3)}${cresultArray.mkString("\n")}" +
            s"${constants(4)}${resultArray.mkString("\n")}"
      println(diffMessage)
    } else {
      println(constants(0))
    }
    // show runs the comparison DataFrame again and prints at most 20 rows.
    compareResult.show(20)
  }

  def apply(v1: Tuple2[String, Boolean]): Unit = compareResults(v1)
}

object QueryResultComparer {
  // Strings are stored encoded in chunks; every chunk after the first is preceded by its length
  private final val constants: Array[String] = {
    val mask = Array(23, 59, 97, 51, 110, 16, 109)
    def decode(encoded: String, firstLength: Int, key: Int): List[String] = {
      var parts = List.empty[String]
      var length = firstLength
      var start = 0
      var done = false
      while (!done) {
        val chars = encoded.substring(start, start + length).toCharArray
        for (i <- chars.indices) {
          chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
        }
        parts = parts :+ new String(chars).intern()
        start += length
        if (start < encoded.length) {
          length = encoded.charAt(start)
          start += 1
        } else {
          done = true
        }
      }
      parts
    }
    (decode("", 17, 102) ++ decode("", 54, 8)).toArray
  }
}
