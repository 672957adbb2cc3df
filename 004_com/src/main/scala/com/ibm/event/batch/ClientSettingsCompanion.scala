/*
 * Builds EventField values from twelve positional arguments and takes them apart again, so this
 * object serves as EventField's constructor and extractor. apply forwards every argument to
 * create, whose named defaults let callers leave settings out, and unapply gives back the same
 * twelve fields in the same order.
 */
package com.ibm.event.batch

/**
 * companion object for the case class EventField
 */
protected object ClientSettingsCompanion extends 
    ((String, String, String, Int, Int, String, String, String, String, Char, 
        Boolean, Boolean) => EventField) with Serializable {

  // string constants, stored in masked form
  private val strings: Array[String] = MaskedText.unmaskAll("", 4, 2, Seq(103, 106, 72, 1, 16, 90, 31))
  
  @Override
  override def toString = strings(2)
  
  /**
   * Omitted arguments get these defaults: offset 1, length 10000, separator comma, nullable and
   * sorted false, defaultValue the first entry of strings, and null for the other strings.
   */
  def create(
    name: String = null,
    label: String = null,
    description: String = null,
    offset: Int = 1,
    length: Int = 10000,
    format: String = null,
    pattern: String = null,
    defaultValue: String = strings(0),
    alias: String = null,
    separator: Char = ',',
    nullable: Boolean = false,
    sorted: Boolean = false
  ): EventField = {
    return new EventField(name, label, description, offset, length, format, pattern,
        defaultValue, alias, separator, nullable, sorted)
  }
  
  @Override
  final def apply(name: String, label: String, description: String, offset: Int, 
    length: Int, format: String, pattern: String, defaultValue: String, alias: String,
    separator: Char, nullable: Boolean, sorted: Boolean): EventField = {
    create(name, label, description, offset, length, format, pattern, defaultValue,
        alias, separator, nullable, sorted)  
  }
  
  final def unapply(field: EventField): Option[Tuple12[String, String, String, Int,
  	  Int, String, String, String, String, Char, Boolean, Boolean]] = {
    // A null field gives None rather than throwing.
    if (field == null) None else Some(field.name, field.label, field.description, field.offset, field.length,
      field.format, field.pattern, field.defaultValue, field.alias, field.separator, field.nullable, field.sorted)
  }  
}
