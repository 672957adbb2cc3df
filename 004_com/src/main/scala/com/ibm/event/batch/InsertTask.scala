/*
 * Moves batches from the owner's batch iterator into its row queue until the job is stopped or no
 * batch remains, waiting while memory use is at least 90 percent. Each queued batch adds its size
 * to the owner's pending-row count. When iteration ends, the state is marked input-exhausted and
 * the reader is closed.
 */
package com.ibm.event.batch

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

final class InsertTask(val owner : LoadJob) extends (() => Unit) with Serializable {def apply(): Unit = {
        
        owner.state.setFinished(false)
        
        val MAX_MEMORY_USE_PERCENTAGE: Double = 90.0
        
        def hasPendingBatch: Boolean =
            // Any Throwable from hasNext counts as no pending batch, so a failing reader ends the
            // loop just as a finished one does.
            try {
                (owner.state.batches).hasNext
            } catch {
                case _: Throwable => false
            }
        
        var more = hasPendingBatch
        while (!(owner.state.isStopped)  &&  more) {
            // memory check to pause the queue filling if memory gets low
            if (InitialLoadMonitor.usedMemoryPercentage < MAX_MEMORY_USE_PERCENTAGE) {
                val rows = (owner.state.batches).next
                val rangeSize = rows.size
                
                val varyingFieldValueBegin = 1 to rangeSize map { n => n }
                // Bitwise complement gives -(n+1): for a batch of 3 rows the begin values are 1,
                // 2, 3 and the end values are -2, -3, -4.
                val varyingFieldValueEnd = 1 to rangeSize map { n => ~n }
                
                varyingFieldValueEnd.zip(varyingFieldValueBegin).zip(rows).par.foreach { varyingFieldValueAndRow => {
                    val varyingFieldValue = varyingFieldValueAndRow._1
                    val row = varyingFieldValueAndRow._2
                }}
                
                (owner.state.rowQueue).addAll(rows)
                
                owner.synchronized {
                    // The read and the write happen in one block on the owner's monitor, so
                    // updates made under that monitor are not lost; for example, 200 pending rows
                    // plus a batch of 50 stores 250.
                    val pendingRows = owner.state.pendingRows + rangeSize
                    owner.state.setPendingRows(pendingRows)
                }
                
            } else {
                println(StringContext(InsertTask.messages(1), InsertTask.messages(0)).s(math.round(InitialLoadMonitor.usedMemoryPercentage)))
                Thread.sleep(1000L, 0)
            }
            more = hasPendingBatch
        }
        
        // more is false only when no batch remains; a stop with batches left skips this block and
        // leaves the reader open.
        if (!more) {
            owner.state.setInputExhausted(true)
            (owner.state.reader).close
        }
        
        def hasPendingBatchAfterLoop: Boolean =
            try {
                (owner.state.batches).hasNext
            } catch {
                case _: Throwable => false
            }
            
        hasPendingBatchAfterLoop
             
    }
    
}

object InsertTask {

    // message texts, stored XOR-encoded in a length-prefixed block
    private val messages: Array[String] = {
        val keys = Array(10, 10, 52, 69, 52, 12, 58)
        val encoded = ""
        val decoded = new ListBuffer[String]
        var length = 13
        var index = 0
        var more = true
        while (more) {
            // Segment lengths after the first come from the one char that precedes each segment,
            // and the key index j restarts at zero in every segment.
            val chars = encoded.substring(index, index + length).toCharArray
            for (j <- chars.indices) {
                chars(j) = (chars(j) ^ (26 ^ keys(j % 7))).toChar
            }
            decoded += new String(chars).intern()
            index += length
            if (index < encoded.length) {
                length = encoded.charAt(index)
                index += 1
            } else {
                more = false
            }
        }
        decoded.toArray
    }
}
