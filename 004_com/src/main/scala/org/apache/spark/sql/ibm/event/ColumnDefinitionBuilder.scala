package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute

/**
  * Registers a unique name per attribute id and emits the column definition of an attribute
  * once its name is first registered and a column name is already known.
  *
  * @param builder       extensible string
  * @param attributeName attribute id -> (column name, unique attribute name)
  */
@SerialVersionUID(0L)
final private class ColumnDefinitionBuilder(typeMapper: SqlRenderer,
                                            builder: StringBuilder,
                                            sqlSink: SqlSink,
                                            attributeName: scala.collection.mutable.Map[Long,
            (String, String)])
  extends ((Attribute) => Any) with Serializable {
  def buildColumnDefinition(attribute: Attribute): Any = {

    val id = attribute.exprId.id

    // unique name derived from the qualified name and the expression id
    val attributeId = (attribute.qualifiedName + "" + attribute.exprId.id).replace('.', '_')

    if (!attributeName.contains(id)) {
      attributeName(id) = ("", "")
    }

    if (attributeName(id)._2 == "") {
      attributeName(id) = (attributeName(id)._1, attributeId)
      if (attributeName(id)._1 != "") appendColumnDefinition(attribute, attributeId, attributeName(id)._1)
    }
  }

  def appendColumnDefinition(attribute: Attribute, attributeId: String, columnName: String): Any = {
    val columnBuilder = new StringBuilder
    import ColumnDefinitionBuilder.{sqlFragments => f}

    columnBuilder
      .append(f(2)).append(attributeId).append("")
      .append(typeMapper.columnType(attribute.dataType, attribute.nullable))
      .append(f(1)).append(attribute.name).append(" ").append(columnName).append(f(0))

    val sql = columnBuilder.toString
    if (typeMapper.appendsInline)
      builder.append(sql)
    else
      sqlSink.addStatement(sql)
  }

  override def apply(v1: Attribute): Any = buildColumnDefinition(v1)
}

private final object ColumnDefinitionBuilder {
  private val mask: Array[Int] = Array(100, 88, 109, 82, 26, 62, 18)

  // literals are stored XOR-masked and decoded once
  private def decode(chunk: String, key: Int): String =
    chunk.zipWithIndex.map { case (ch, i) => (ch ^ key ^ mask(i % 7)).toChar }.mkString.intern()

  // first chunk has firstLength chars, every further chunk is preceded by its length
  private def unpack(packed: String, firstLength: Int, key: Int): Seq[String] = {
    val out = scala.collection.mutable.ArrayBuffer[String]()
    var length = firstLength
    var pos = 0
    var more = true
    while (more) {
      out += decode(packed.substring(pos, pos + length), key)
      pos += length
      if (pos < packed.length) {
        length = packed.charAt(pos)
        pos += 1
      } else more = false
    }
    out
  }

  private val sqlFragments: Array[String] = unpack("", 2, 122).toArray
}
