/*
 * Copies strings from a BlockingQueue into a file, appending if the file already exists, for as
 * long as the shared row context reports alive. It then drains what is left in the queue through
 * FileLineWriter and closes the writer.
 */
package com.ibm.event.bench

import java.util

import java.io.{File, FileWriter, BufferedWriter}
import java.util.concurrent.BlockingQueue

import scala.collection.JavaConverters._

class QueueFileWriter(context: IngestState) {
  def drainToFile(s: String, queue: BlockingQueue[String]) : Unit = {
    val file = new File(s)
    val exists = file.exists()
    val writer = new BufferedWriter(new FileWriter(file, exists))

    while (context.rowContext.isAlive) {
      if (!queue.isEmpty)
        // take is called only after a non-empty check, so with a single consumer the loop does not
        // block and keeps checking isAlive.
        writer.write(queue.take())

      Thread.sleep(0, 100)
    }

    // Write out whatever is still queued once the loop has ended
    val collection = new util.ArrayList[String]()
    if (queue != null) queue.drainTo(collection)

    val iterator = collection.iterator()
    iterator.asScala.foreach(new FileLineWriter(this, writer))

    writer.close()
  }
}
