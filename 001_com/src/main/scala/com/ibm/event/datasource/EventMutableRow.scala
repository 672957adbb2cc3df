package com.ibm.event.datasource

import java.nio.ByteBuffer
import java.nio.charset.Charset

import org.apache.spark.sql.catalyst.expressions.MutableValue
import org.apache.spark.sql.catalyst.util.{ArrayData, MapData}
import org.apache.spark.unsafe.types.UTF8String

final class MutableVarchar extends MutableValue {
  var value: Array[Byte] = _
  /**
   * Decodes the bytes as UTF-8 each time the value is boxed.
   */
  override def boxed: Any = if (isNull) null else UTF8String.fromString(new String(value, Charset.forName("UTF-8")))
  override def update(v: Any): Unit = {
    isNull = false
    // Throws ClassCastException unless v is an Array[Byte]; null is expressed only through isNull.
    value = v.asInstanceOf[Array[Byte]]
  }
  override def copy() : MutableVarchar = {
    val newCopy = new MutableVarchar
    newCopy.isNull = this.isNull
    // Shallow copy: both holders share one byte array, so changing its contents affects both.
    newCopy.value = this.value
    newCopy
  }
}

final class MutableArray extends MutableValue {
  var value: ArrayData = _
  override def boxed: Any = if (isNull) null else value
  override def update(v: Any): Unit = {
    isNull = false
    value = v.asInstanceOf[ArrayData]
  }
  override def copy() : MutableArray = {
    val newCopy = new MutableArray
    newCopy.isNull = this.isNull
    newCopy.value = this.value
    newCopy
  }
}

final class MutableMap extends MutableValue {
  var value: MapData = _
  override def boxed: Any = if (isNull) null else value
  override def update(v: Any): Unit = {
    isNull = false
    value = v.asInstanceOf[MapData]
  }
  override def copy() : MutableMap = {
    val newCopy = new MutableMap
    newCopy.isNull = this.isNull
    newCopy.value = this.value
    newCopy
  }
}

abstract class GeneratedCodeBaseClass {
  def parse(values: Array[MutableValue], buffer: ByteBuffer, start: Int): Int
}
