package com.ibm.event.catalog

import scala.collection.mutable.ListBuffer

import org.apache.spark.sql.types.StructField

@SerialVersionUID(0L)
private[catalog] final class FieldDefinitionCollector(
  fieldsRef: ListBuffer[StructField],
  indexedCounts: Map[String, Int],
  keyCounts: Map[String, Int],
  var position: Int) extends (scala.collection.immutable.Map[String, String] => Unit)
                        with Serializable {

  def addField(map: scala.collection.immutable.Map[String, String]): Unit = {
    val field = StructField(map.get(FieldDefinitionCollector.keys(0)).get,
      HiveTypeConverter.toDataType(map.get(FieldDefinitionCollector.keys(1)).get),
      nullable = false)

    fieldsRef += field

    // if a column is indexed collect the column name and position
    if (indexedCounts.getOrElse(field.name, 0) > 0) {
      CatalogState.columnNames += field.name
      CatalogState.columnSizes += position
    }

    // if a column is a partitioning key collect the column name and position
    if (keyCounts.getOrElse(field.name, 0) > 0) {
      CatalogState.partitionNames += field.name
      CatalogState.partitionSizes += position
    }
    position += 1
  }

  override def apply(listEntry: scala.collection.immutable.Map[String, String]): Unit = {
    addField(listEntry)
  }
}

private[catalog] object FieldDefinitionCollector {

  /**
    * 0 - name : String - name of the field
    * 1 - type : String - type of the field
    * The keys are kept encoded as length-prefixed parts; the first part is 4 characters long.
    */
  private val keys: Array[String] = {
    val encoded = ""
    val mask = Array(24, 43, 28, 102, 48, 23, 80)
    val parts = ListBuffer[String]()
    var pos = 0
    var length = 4
    var more = true
    while (more) {
      val chars = encoded.substring(pos, pos + length).toCharArray
      for (i <- chars.indices) chars(i) = (chars(i) ^ (17 ^ mask(i % 7))).toChar
      parts += new String(chars).intern()
      pos += length
      if (pos < encoded.length) {
        length = encoded.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    parts.toArray
  }

}
