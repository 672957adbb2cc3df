package com.ibm.event.batch

import org.apache.spark.sql.Row

/**
 * Builds the rows for a batch of column values
 * and puts them into the cache under the given key
 */
class CachePutFunction(owner: InsertTask)
  extends Function1[((Int, Int), Seq[String]), Option[IndexedSeq[Row]]]
  with Serializable {

  override def apply(
    tuple: ((Int, Int), Seq[String])):
    Option[IndexedSeq[Row]] = {

    tuple match {
      case ((iter, pKey), colValues: Seq[String]) =>

        owner.getOwner.cacheStore.cache.put(pKey,
          owner.getOwner.cacheStore.createRows(iter, colValues,
            owner.getOwner.schema).toIndexedSeq)
    }
  }
}
