/*
 * Entry point that hands its arguments to RollupLoader.run and re-exposes RollupLoader's schema
 * and index values.
 */
package com.ibm.event.rollup

object RowsContext {

  def main(args: Array[String]) = {
    RollupLoader.run(args)
  }

  def rollupSchema = RollupLoader.rollupSchema

  def indexSpecification = RollupLoader.indexSpec

  def tableSchema = RollupLoader.tableSchema

  def schemaName = RollupLoader.schemaName

}
