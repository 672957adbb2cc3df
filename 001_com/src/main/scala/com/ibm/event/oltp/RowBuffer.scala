/*
 * Serializes Spark rows into one fixed-size heap ByteBuffer and tracks the free gap between the
 * fix portion, which grows forward from just after the header, and the var portion, which sits at
 * the buffer's end. The serializer's generateFixVarPayloadForRow writes each row and returns the
 * new gap bounds, which add stores. A send is expected to run add repeatedly, then prepareToSend,
 * which may close the gap and then writes the headers, then read buff up to size, then clear.
 * printTransBuff decodes a finished buffer's header, type codes and rows for debugging, using
 * getType to rebuild nested array and map types.
 */
package com.ibm.event.oltp

import java.nio.{ByteBuffer, ByteOrder}

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types._
import com.ibm.event.EventException
import com.ibm.event.catalog.TableSchema

/**
 * Serialization of org.apache.spark.sql.Row data into a byte array buffer.
 *
 * @param tableSchema   table schema to which the rows are conform to
 * @param bufferSize    size of the buffer in bytes (default 2 MB x 12)
 */
class RowBuffer(tableSchema: TableSchema, val bufferSize: Int =
2 * 1024 * 1024 * 12) {

  /**
   * Heap-allocated so that buff.array() is available to compact and to senders; native byte order
   * applies to every multi-byte read and write. With the default size this is 25,165,824 bytes.
   */
  val buff = ByteBuffer.allocate(bufferSize).order(ByteOrder.nativeOrder)

  // current start offset of the gap inside the buffer
  private var gapHead: Int = EventContext.InternalRowSerializer(tableSchema)
    .fixVarHeaderSize()
  // current end offset of the gap inside the buffer
  private var gapTail: Int = bufferSize
  // number of added rows up to now
  private var nRows: Int = 0

  // current real size of the buffer (payload + appended gaps in between)
  private var realSize: Int = bufferSize

  // constants for type codes (stored on a long)
  def nullFlagConst = 1L << 9 // is null
  /**
   * Type codes keep the base type in the low bits and these four flags in bits 8 to 11; getType
   * masks them off before matching.
   */
  def mapFlagConst = 1L << 10 // map
  def arrayFlagConst = 1L << 11 // array
  def repeatFlagConst = 1L << 8 // type repeat

  /**
   * True when any bit of flag is set in inputCode.
   */
  private def getFlag(inputCode: Long, flag: Long): Boolean =
    (inputCode & flag) != 0

  /**
   * Decodes the type code at index i and returns the type, the code's own null flag, whether the
   * code is array, map or repeat-marker, and how many codes were consumed. Nested types span
   * several codes, so callers advance by the returned count.
   */
  private def getType(i: Int, buff: Array[Long]):
  (DataType, Boolean, Boolean, Int) = {
    val inputCode = buff(i)
    val nullFlag = getFlag(inputCode, nullFlagConst)
    val arrayFlag = getFlag(inputCode, arrayFlagConst)
    val mapFlag = getFlag(inputCode, mapFlagConst)
    val repeatFlag = getFlag(inputCode, repeatFlagConst)
    // Grows as array or map codes consume their following marker, element, key and value codes.
    var increment = 1
    val code = inputCode & ~(nullFlagConst | arrayFlagConst | mapFlagConst
      | repeatFlagConst)

    code match {
      case 0x1 => (ByteType, nullFlag, false, increment)
      case 0xe => (BooleanType, nullFlag, false, increment)
      case 0x2 => (ShortType, nullFlag, false, increment)
      case 0x3 => (IntegerType, nullFlag, false, increment)
      case 0x4 => (LongType, nullFlag, false, increment)
      case 0x9 => (FloatType, nullFlag, false, increment)
      case 0xa => (DoubleType, nullFlag, false, increment)
      case 0x6 => (DateType, nullFlag, false, increment)
      case 0x8 => (TimestampType, nullFlag, false, increment)
      case 0xc => (StringType, nullFlag, false, increment)
      // Trace for an array of ints, codes [0x80d, 0x10d, 0x3]: the repeat marker at i+1 gives
      // count 1, so increment is 2; the element at i+2 gives IntegerType with count 1, so the
      // result is ArrayType(IntegerType) with count 3.
      case 0xd => // array or map, read the following type codes
        if (arrayFlag) {
          val (_, _, outRepeatFlag, dataTypePos) =
            getType(i + 1, buff)
          // This checks the third tuple element, which is true only for array, map or
          // repeat-marker codes, not the raw repeat bit.
          if (!outRepeatFlag) {
            throw new EventException("Non-repeatable flag for Array type")
          }
          increment = increment + dataTypePos

          val (elementType1, outNullFlag1, _, dataTypePos1) =
            getType(i + increment, buff)
          increment = increment + dataTypePos1
          (DataTypes.createArrayType(elementType1, outNullFlag1), nullFlag,
            true, increment)
        }
        else if (mapFlag) { // map
          // repeat type code
          val (_, _, outRepeatFlag1, dataTypePos1) = getType(i +
            increment, buff)
          // A map takes four codes: the map code, the repeat marker, the key and the value.
          if (!outRepeatFlag1) {
            throw new EventException("Non-repeatable flag for Map type")
          }
          increment = increment + dataTypePos1
          // key
          val (keyType1, outNullFlag1, _, dataTypePos2) = getType(i +
            increment, buff)
          // The key code must not carry the null flag; only the value's null flag becomes
          // valueContainsNull.
          if (outNullFlag1) {
            throw new EventException("unsupported nullability for " +
              "Map key type")
          }
          increment = increment + dataTypePos2
          // value
          val (valueType, outNullFlag2, _, dataTypePos3) = getType(i +
            increment, buff)
          increment = increment + dataTypePos3
          (DataTypes.createMapType(keyType1, valueType, outNullFlag2), nullFlag,
            true, increment)
        }
        else {
          // A bare 0xd with only the repeat bit is the marker consumed by array and map decoding;
          // the IntegerType returned for it is discarded by those callers.
          if (!repeatFlag) {
            throw new EventException("unsupported data type " + inputCode)
          }
          (IntegerType, nullFlag, true, increment)
        }
      case _ => throw new EventException("unsupported data type " + code)
    }
  }

  /**
   * Every type outside the listed primitives, such as arrays and maps, counts as a group type,
   * which changes where its null byte sits in the row.
   */
  def isGroupType(dt: DataType): Boolean = {
    dt match {
      case ByteType | BooleanType | ShortType | IntegerType | LongType |
           FloatType | DoubleType | DateType | TimestampType | StringType => false
      case _ => true // groupType
    }
  }

  /**
   * Hex dump with an eight-digit offset at the start of each 16-byte line and a final newline if
   * the last line is partial.
   */
  def printPayload(payload: Array[Byte]) = {
    var offset = 0
    payload.foreach {
      b =>
        if (offset % 16 == 0) print("%08x ".format(offset))
        print(" %02x".format(b & 0xFF))
        offset += 1
        if (offset % 16 == 0) print("\n")
    }
    if (offset % 16 > 0) print("\n")
  }

  /**
   * Print null indicator, if true nullable
   * @param buff byte buffer to get the value from, as indicator give non-zero signed value
   * @param offset offset where to look 1 byte for the null indicator flag
   * @param nullable column/value is nullable, if false no null indicator flag will be printed
   * @return true if the value is null
   */
  def printNullIndicator(buff: ByteBuffer, offset: Int, nullable: Boolean): Boolean = {
    if (nullable) {
      val nullIndicator = buff.get(offset)
      if (nullIndicator != 0) { // non-zero value is true
        print("<True Null value> ")
        true
      }
      else {
        print("<False Null value> ")
        false
      }
    } else false
  }

  /**
   * Print values of a transBuff (for debugging purposes only).
   * @param buff bytebuffer to print
   */
  // scalastyle:off println
  def printTransBuff(buff: ByteBuffer): Unit = {
    // Header layout read here: total size (long), fix size (long), field name list length (int),
    // row count (int), type code count (int).
    buff.position(0)
    val totalSize = buff.getLong
    println("TotalSize: " + totalSize)
    val fixSize = buff.getLong
    println("FixedTotalSize: " + fixSize)
    val fieldNameListLenSize = buff.getInt
    println("FieldNameListLenSize: " + fieldNameListLenSize)
    val nRows = buff.getInt
    println("#rows: " + nRows)
    var nCols = buff.getInt
    println("#columns: " + nCols)
    // The var size long sits at absolute offset fixSize + 16, past the two leading size longs, so
    // the total is fix + var plus two 8-byte fields.
    val varSize = buff.getLong(fixSize.toInt + 8 + 8)
    println("VarTotalSize: " + varSize)
    assert(totalSize == fixSize + 8 + varSize + 8)

    val datatypes = new Array[Long](nCols)
    for(i <- 0 until nCols) {
      datatypes(i) = buff.getLong
      print("\t<Type code " + datatypes(i).toHexString + ">")
    }
    println
    // Nested types use several type codes, so only codes at level 0 start a real column; nCols is
    // then replaced by that count.
    val typeLevels = new Array[Short](nCols)
    var topLevelCount = 0
    for(i <- 0 until nCols) {
      typeLevels(i) = buff.getShort()
      if (typeLevels(i) == 0) {
        topLevelCount = topLevelCount + 1
      }
      print("\t<Type level " + typeLevels(i) + ">")
    }
    println
    println(s"Found this many real column types = $topLevelCount")
    assert(topLevelCount > 0)
    val numTypeCodes = nCols
    nCols = topLevelCount

    val cols = new Array[DataType](nCols)
    val nullFlags = new Array[Boolean](nCols)
    var dataTypePos = 0
    var newDataTypePos = 0
    // getType returns how many codes each column consumed, so dataTypePos walks the codes while
    // newDataTypePos counts columns.
    while(dataTypePos < numTypeCodes) {
      val (colType, nullFlag, _, dataTypeStep) = getType(dataTypePos, datatypes)
      cols(newDataTypePos) = colType
      nullFlags(newDataTypePos) = nullFlag
      print("\t<" + cols(newDataTypePos) + " nullflag " + nullFlag + ">")
      dataTypePos = dataTypePos + dataTypeStep
      newDataTypePos = newDataTypePos + 1
    }
    println

    val fieldNameList = new Array[Byte](fieldNameListLenSize)
    buff.get(fieldNameList)
    println("Read fieldnameList for this many characters " + fieldNameListLenSize)

    // compute the fixed offsets from the beginning of the row
    var offset = 0
    val columnPairs = cols zip nullFlags
    // For each column the pair is (value offset, null byte offset). With width w starting at 0, a
    // nullable primitive has its value at 0 and null byte at w and the next column at w + 1; a
    // nullable group type has its null byte at 0 and value at 1 and the next column at w + 1.
    // Non-nullable columns take no null byte.
    val colOffsets = columnPairs.map {
      f =>
        val (width, _) = EventContext.InternalRowSerializer(tableSchema)
          .getWidthAlignmentForType(f._1)
        val isGroupTypeFlag = isGroupType(f._1)
        var nullOffset = offset
        if (isGroupTypeFlag) {
          nullOffset = offset
          if (f._2) offset = offset + 1 // increment for nullbyte
        }

        val retOffset = offset
        offset = offset + width

        if (!isGroupTypeFlag) {
          nullOffset = offset
          if (f._2) offset = offset + 1 // increment for nullbyte
        }
        (retOffset, nullOffset)
    }

    // Row stride in the fix portion, reused to step from row to row.
    val rowSize = offset

    for(row <- 0 until nRows) {
      val start = buff.position()
      for(i <- 0 until nCols) {

        cols(i) match {
          case ByteType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.get(start + colOffsets(i)._1))
            }
          case BooleanType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              val booleanValue = buff.get(start + colOffsets(i)._1) != 0
              print("\t" + booleanValue)
            }
          case ShortType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getShort(start + colOffsets(i)._1))
            }
          case IntegerType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getInt(start + colOffsets(i)._1))
            }
          case LongType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getLong(start + colOffsets(i)._1))
            }
          case FloatType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getFloat(start + colOffsets(i)._1))
            }
          case DoubleType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getDouble(start + colOffsets(i)._1))
            }
          case DateType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getInt(start + colOffsets(i)._1))
            }
          case TimestampType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getLong(start + colOffsets(i)._1))
            }
          case StringType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              // The fix slot holds a relative offset p; the string data is at p + totalSize + 8
              // and starts with an int byte length.
              val p = buff.getLong(start + colOffsets(i)._1)
              buff.position((p + totalSize + 8).toInt)
              val len = buff.getInt
              val bytes = new Array[Byte](len)
              buff.get(bytes)
              val str = UTF8String.fromBytes( bytes )
              print("\t" + str + " (" + p + ")")
            }
          case ArrayType(_, _) =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              val p = buff.getLong(start + colOffsets(i)._1)
              buff.position((p + totalSize + 8).toInt)
              val numElements = buff.getInt
              print(" <Array numelement " + numElements + "< ")
              print(" >EndArray> ")
            }
          case MapType(_, _, _) =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2,
              nullFlags(i))) {
              val p = buff.getLong(start + colOffsets(i)._1)
              buff.position((p + totalSize + 8).toInt)
              val numElements = buff.getInt
              print(" <Map numelement " + numElements + "< ")
              print(" >Map> ")
            }
        }
      }
      println
      // String, array and map reads move the position into the var portion, so each row restarts
      // from its saved start plus rowSize.
      buff.position(start + rowSize)
    }
  }
  // scalastyle:on println

  def clear(): Unit = {
    // Restores the empty state: gap from the end of the header to the end of the buffer, no rows
    // and full real size.
    gapHead = EventContext.InternalRowSerializer(tableSchema).fixVarHeaderSize()
    gapTail = bufferSize
    nRows = 0
    realSize = bufferSize
  }

  private def setGap(newGapHead: Int, newGapTail: Int): Unit = {
    gapHead = newGapHead
    gapTail = newGapTail
  }

  /**
   * Subtracts the 8 bytes kept between the fix portion and the var data, which compact also leaves
   * at gapHead.
   */
  def availableSpace(): Int = gapTail - gapHead - 8

  def gap(): (Int, Int) = (gapHead, gapTail)

  /**
   * The serializer writes the row into buff through this buffer and returns the new gap, so the
   * caller must check availableSpace before adding.
   */
  def add(row: Row, shardHash: Int): Unit = {
    val (head, tail) = EventContext.InternalRowSerializer(tableSchema)
      .generateFixVarPayloadForRow(row, shardHash, this)
    setGap(head, tail)
    nRows = nRows + 1
  }

  def getNumRows: Int = nRows

  def size(): Int = realSize

  /**
   * With the default size, 10 percent is about 2.5 MB, so the 5120-byte limit applies and
   * compaction runs once more than 5120 bytes are free.
   */
  private def needToCompact(): Boolean = {
    // compact the row buffer by copying the var portion adjacent to the fix portion only if
    // the gap is larger than 10% of the buffer size or than 5k, whichever is smaller
    !(availableSpace <= Math.min(0.1 * bufferSize, 5120))
  }

  private def compact(): Unit = {
    // realSize drops below bufferSize only after a compaction, so a second call before clear does
    // nothing.
    if (realSize < bufferSize) {
      // already compacted
      return
    }

    val arr = buff.array()
    // Moves the var data down next to the fix portion. With size 1000, gapHead 300 and gapTail
    // 700, 300 bytes move from 700 to 308, realSize becomes 608 and gapTail 308.
    Array.copy(arr, gapTail, arr, gapHead + 8, bufferSize - gapTail)
    realSize = bufferSize - (gapTail - gapHead) + 8
    gapTail = gapHead + 8
  }

  def prepareToSend(): Unit = {
    if (needToCompact()) { compact() }
    // Headers are written after any compaction, since compaction changes gapTail and realSize.
    EventContext.InternalRowSerializer(tableSchema).generateFixVarHeaders(this)
  }

}
