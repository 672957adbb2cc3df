package com.ibm.event.coordination

/**
  * This interface represents a database which contains table groups and tables.
  *
  */
trait Database {

  /**
    * Gets the name of the database.
    * 
    * @return name of the database
    */
  def getName(): String

  /**
    * Gets the ID of the database.
    * 
    * @return id of the database
    */
  def getId(): Long

  /**
    * Gets the table groups in the database.
    * 
    * @return array of table groups in the database
    *         if there are no table groups, returns an empty array
    * @throws if there is an error in reading the table group definition
    *                   from the metadata store
    */
  def getTableGroups(): Array[TableGroup]

  /**
    * Gets the shared path of the database
    * 
    * @return the shared path of the database
    */
  def getSharedPath(): String

  /**
    * Gets the table group given its ID
    * 
    * @param tableGroupID id of the table group
    * @return instance of the table group
    * @throws if the table group is not found or there is an error in reading
    *                      the table group definition from the metadata store
    *
    */
  def getTableGroup(tableGroupID: String): TableGroup

  /**
    * Gets an interface object (proxy) for the table given its name
    * 
    * @param tableName the name of the table
    * @return table object of the table if found, otherwise None
    *
    * TODO: Should this function be removed?
    */
  def getTable(tableName: String): Option[Table]

}
