/*
 * Maps each listed MessageType constant's ordinal to a fixed number from 1 to 6, and ordinals of
 * unlisted constants keep 0. Each store sits in its own try block, so a constant missing at run
 * time raises NoSuchFieldError, leaves its slot 0 and still lets the others be set.
 */
package com.ibm.event.api.bench;

import com.ibm.event.api.proto.MessageType;

class MessageTypeIndex
{
  /**
   * Sized to the number of constants, so every ordinal is a valid index.
   */
  static final int[] ordinalMap = new int[MessageType.values().length];

  static
  {
    try
    {
      ordinalMap[MessageType.CONNECT.ordinal( )] = 1;
    }
    catch (NoSuchFieldError ex)
    {
      // Intentionally blank
    }
    try
    {
      ordinalMap[MessageType.QUERY.ordinal( )] = 2;
    }
    catch (NoSuchFieldError ex)
    {
      // Intentionally blank
    }
    try
    {
      ordinalMap[MessageType.QUERY_CANCEL.ordinal( )] = 3;
    }
    catch (NoSuchFieldError ex)
    {
      // Intentionally blank
    }
    try
    {
      ordinalMap[MessageType.CLOSE_CURSORS.ordinal( )] = 4;
    }
    catch (NoSuchFieldError ex)
    {
      // Intentionally blank
    }
    try
    {
      ordinalMap[MessageType.CLOSE_HANDLE.ordinal( )] = 5;
    }
    catch (NoSuchFieldError ex)
    {
      // Intentionally blank
    }
    try
    {
      ordinalMap[MessageType.ECHO.ordinal( )] = 6;
    }
    catch (NoSuchFieldError ex)
    {
      // Intentionally blank
    }
    
  }
}
