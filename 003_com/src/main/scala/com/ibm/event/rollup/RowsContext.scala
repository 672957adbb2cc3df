package com.ibm.event.rollup

object RowsContext {

  def main(args: Array[String]) = {
    RollupLoader.run(args)
  }

  def rollupSchema = RollupLoader.getRollupSchema

  def indexSpecification = RollupLoader.getIndexSpecification

  def tableSchema = RollupLoader.getTableSchema

  def schemaName = RollupLoader.getSchemaName

}
