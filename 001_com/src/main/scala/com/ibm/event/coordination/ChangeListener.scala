/*
 * Callback interface whose implementers are handed a changed Shard.
 */
package com.ibm.event.coordination

trait ChangeListener {

  def shardChanged(shard: Shard): Unit
}
