/*
 * Abstract InternalRow whose typed getters come from BaseGenericInternalRow through genericGet.
 */
package com.ibm.event.datasource

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.BaseGenericInternalRow

abstract class MutableRow extends InternalRow with BaseGenericInternalRow
