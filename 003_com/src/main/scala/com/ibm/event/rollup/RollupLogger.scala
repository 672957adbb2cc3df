/*
 * Logs one unit's rollup summary and its file list through the runner's logInfo, under two
 * underlined headings.
 */
package com.ibm.event.rollup

/**
 * log roll up summary result.
 */
@SerialVersionUID(0L)
private[rollup] class RollupLogger(parent: RollUpRunner) extends ((RollUpUnit) => Unit) with Serializable {

  private def logResult(u: RollUpUnit): Unit = {
    // summary is a pair whose first element is the summary text and whose second is the file
    // listing.
    val (rollupSummary, rollupFiles) = u.summary
    parent.logInfo(s"""
Rollup Summary:
===============
${rollupSummary}

Rollup Files:
=============
${rollupFiles}
""")
  }

  def apply(u: RollUpUnit): Unit = logResult(u)
}
