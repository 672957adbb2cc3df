package org.apache.spark.sql.plan

import org.apache.spark.sql.pushdown.rules.PushdownLeafNode

/** The pushdown leaf under the name the planner strategy uses. */
package object logical {
  type RelationPlan = PushdownLeafNode
}
