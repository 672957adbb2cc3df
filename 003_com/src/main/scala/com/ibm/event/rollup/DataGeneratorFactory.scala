/*
 * Builds one ControllerableDataGenerator per index, each sharing the given tuples and
 * RollupLoader.rollupSchema but seeded at its own point spread across the positive Long range.
 */
package com.ibm.event.rollup

import com.ibm.event.example.ControllerableDataGenerator

class DataGeneratorFactory(count: Int, tuples: Array[(Int, Double)]) extends (Int => ControllerableDataGenerator) with Serializable {
  
  def createGenerator(i: Int): ControllerableDataGenerator = {
    // Dividing before multiplying keeps the seed in range for any i below count; e.g. count 4 and
    // i 1 give Long.MAX_VALUE / 4. A count of zero throws ArithmeticException.
    val seed = i * (java.lang.Long.MAX_VALUE / count)
    new ControllerableDataGenerator(seed, tuples, RollupLoader.rollupSchema)
  }
  
  override def apply(i: Int): ControllerableDataGenerator = {
    createGenerator(i)
  }
}
