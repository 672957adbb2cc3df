/*
 * Public entry point that passes every call through to EventRollUp: main hands the command-line
 * arguments to runCommand, and each getter returns what EventRollUp provides.
 */
package com.ibm.event.rollup

import com.ibm.event.catalog.IndexSpecification
import com.ibm.event.catalog.TableSchema

object RollUpFacade {

  def main(args: Array[String]): Unit = {
    EventRollUp.runCommand(args)
  }

  /**
   * Returns whatever RollUpContext EventRollUp.createContext produces for this call.
   */
  def getResult(): RollUpContext = {
    EventRollUp.createContext
  }

  def getIndexSpecification(): IndexSpecification = {
    EventRollUp.getIndexSpecification
  }

  def getTableSchema(): TableSchema = {
    EventRollUp.getTableSchema
  }
}
