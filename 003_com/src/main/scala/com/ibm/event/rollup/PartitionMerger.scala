/*
 * Merges one partition's staged rollup data into a new partition directory and records the move.
 * The descriptor yields a partition root name and its value tuples. Paths are resolved against the
 * parent unit's base path, and the staging directory is picked from the root's level. The new
 * directory name comes from that level and the batch timestamp. Either a value writer or a bitmap
 * writer copies staging into the new directory. Afterwards the pair of base-relative old and new
 * paths is added to the shared results.
 */
package com.ibm.event.rollup

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

@SerialVersionUID(0L)
private[rollup] class PartitionMerger(parent: RollUpUnit, batchTimestamp: Long, results: RollupResults)
    extends ((Cpackage.PartitionPathDescriptor) => Unit) with Serializable {

  def mergePartition(partition: Cpackage.PartitionPathDescriptor): Unit = {

    // A fresh default Hadoop configuration is built for each partition and only resolves the
    // target file system.
    val configuration = new Configuration()
    val (partitionRootName, partitionVTuples) = partition
    val partitionPathBuilder = new PartitionPathBuilder(parent.tableSchema.partitionColumns)

    val targetLocationPath = new Path(parent.basePath)
    val targetFileSystem = targetLocationPath.getFileSystem(configuration)
    val partitionRootPath = new Path(partitionRootName)
    val relativePartitionPath = RollupPaths.instance.relativePath(targetLocationPath, partitionRootPath)

    // The level is the root directory's own name with its last marker stripped; it selects the
    // staging directory and seeds the new partition name.
    val partitionLevel = RollupPaths.instance.stripLastMarker(partitionRootPath.getName)

    val srcDir = parent.stagingPathFor(targetFileSystem, partitionRootPath, partitionLevel)

    val newPartitionPath = partitionPathBuilder.build(partitionLevel, batchTimestamp)

    // The new partition directory is a sibling of the existing root, under the same parent.
    val tgtDir = new Path(partitionRootPath.getParent, newPartitionPath)
    val relativeOutputPath = RollupPaths.instance.relativePath(targetLocationPath, tgtDir)

    // Value rollups run the value writer and yield true, while any other case yields false, and
    // the negation then sends it to the bitmap writer, so exactly one writer runs per partition.
    if ( !(parent.isValueRollup match {
      case true =>
        BlockRollupWriter.instance.writeValueUpdates(targetFileSystem, srcDir, tgtDir, partitionVTuples)
        true
      case _ => false
    }) ) {
      BlockRollupWriter.instance.writeBitmapUpdates(targetFileSystem, srcDir, tgtDir, partitionVTuples)
    }

    // The first entry is the old partition path relative to the base; the second is the new output
    // path relative to the base, with its dot separator removed.
    val mergeResult = List(relativePartitionPath, RollupPaths.instance.removeDotSeparator(relativeOutputPath))
    results.add(mergeResult)
  }

  def apply(partition: Cpackage.PartitionPathDescriptor): Unit = {
    this.mergePartition(partition)
  }
}
