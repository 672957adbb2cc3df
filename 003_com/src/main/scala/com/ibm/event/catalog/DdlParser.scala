package com.ibm.event.catalog

import scala.util.parsing.combinator.JavaTokenParsers

import org.apache.spark.sql.types._

import com.ibm.event.EventException

object DdlParser
   extends JavaTokenParsers {

  // the name the parser pieces reach the parser by
  val instance: DdlParser.type = this

  /**
   * Encoded tokens used by the parsers below. Each block holds its entries
   * back to back; the first entry's length is given, every later entry is
   * prefixed by a char holding its length.
   */
  private val tokens: Array[String] = {
    val mask = Array(29, 31, 123, 88, 81, 9, 99)
    def decode(text: String, key: Int): String = {
      val chars = text.toCharArray
      for (i <- chars.indices)
        chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
      new String(chars).intern()
    }
    val decoded = new Array[String](12)
    var count = 0
    for ((block, firstLength, key) <- Seq(("", 'N', 87), ("", '\u0003', 70))) {
      var start = 0
      var length: Int = firstLength
      var more = true
      while (more) {
        decoded(count) = decode(block.substring(start, start + length), key)
        count += 1
        start += length
        if (start < block.length) {
          length = block.charAt(start)
          start += 1
        } else more = false
      }
    }
    decoded
  }

  /**
   * Parse a whole statement to get a ResolvedTableSchema; a failed parse
   * throws an EventException with the parser's message.
   */
  def parseSchema(ddl: String): ResolvedTableSchema = {
    parseAll(tableSchemaParser, ddl) match {
      case Success(result, _) => result
      case failure: NoSuccess => throw new EventException(failure.msg)
    }
  }

  def tableSchemaParser: Parser[ResolvedTableSchema] =
    (tokens(6) ~> new TableNameParser().apply() ~
              new LiteralIdentParser().apply() ~
              new OptionalStringParser().apply() ~
              new LiteralStringParser().apply() ~
              new LiteralIdentPairParser().apply() ~
              new KeywordSequenceParser().apply() ~
              new LiteralNumberPairParser().apply() ~
              new LiteralWholeNumberParser().apply() ~
              new OptionalLiteralParser().apply() ~
              new TableOptionsParser().apply() ~
              new LocationParser().apply() ~
              new CommentParser().apply() ~
              new OptionalIndexSpecs().apply() ~
              new OptionalColumnsParser().apply() ~
              new OptionalNameListParser2().apply() ~
              new LiteralNumberParser().apply()) ^^ (new ResolvedTableSchemaBuilder)

  def structFieldParser: Parser[StructField] =
    (tokens(11) ~> new StructFieldNameParser().apply() ~
              new StructFieldTypeParser().apply()) ^^ (new StructFieldBuilder)

  def dataTypeParser: Parser[(DataType, Boolean)] = (
    simpleTypeParser
      | new ComplexTypeParser().apply()
      | new DataTypeParser().apply()
    )

  def simpleTypeParser: Parser[(DataType, Boolean)] =
    (tokens(0).r ~
      new OptionalValueParser().apply()) ^^ (new ColumnTypeNullableParser)

  def parameterizedTypeParser: Parser[(DataType, Boolean)] =
    (tokens(8) ~> new FirstTypeParameterParser().apply() ~
                new SecondTypeParameterParser().apply() <~
                new TypeParameterEndParser().apply()) ^^ (new ArrayTypeBuilder)

  def compositeTypeParser: Parser[(DataType, Boolean)] =
    (tokens(2) ~> new OptionalIntParser().apply() ~ new OpenParenColumnTypeParser().apply() ~ new CommaColumnTypeParser().apply() <~
                 new CloseParenParser().apply()) ^? (new MapTypeMatcher, new ArrayTypeFormatter)

  def identifierParser: Parser[Boolean] = (tokens(3).r) ^^ (new BooleanFlagParser)

  def optionFlag(option: Option[Boolean]): Boolean = option.getOrElse(new FalseFlag().apply())

  def columnListParser: Parser[List[String]] =
    (tokens(5) ~> new NamedListParser().apply()) ^^ (new StringListPassThrough)

  def namesWithOptionParser: Parser[(List[String], Option[String])] =
    (tokens(7) ~> new OptionalIdentClause().apply() ~
                  new IdentListParser().apply()) ^^ (new TildeToListOptionTuple)

  def nameListParser: Parser[List[String]] =
    (tokens(4) ~> new NameListRepParser().apply()) ^^ (new StringListIdentity)

  def indexSpecParser: Parser[IndexSpecification] =
    (tokens(1) ~> new IndexKeywordParser().apply() ~
              new KeywordParserFactory().apply() ~
              new OptionalStringListParser().apply() ~
              new OptionalSortSpecParser().apply() ~
              new OptionalNameListParser().apply()) ^^ (new SortParserBase)

  def nameParser: Parser[String] =
    (tokens(9) ~> new NameKeywordParser().apply()) ^^ (new NameBuilder)

  def sortSpecParser: Parser[SortSpecification] =
    (tokens(9) ~> new SortColumnParser().apply() ~
              new SortOrderParser().apply()) ^^ (new SortSpecificationParser)

  def longValueParser: Parser[Long] = (tokens(10) ~> new WholeNumberTokenParser().apply()) ^^ (new StringToLong)

}
