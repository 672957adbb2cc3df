package com.ibm.event.rollup

import org.apache.hadoop.fs.Path

/**
 * from Path to String
 */
@SerialVersionUID(0L)
private[rollup] class PathToString(parent: Roller) extends ((Path) => String) with Serializable {

  /**
    * turn a Path variable into its String path name
    * @param p the given path to be converted to String
    */
  private def stringFor(p: Path): String = p.toString

  def apply(p: Path) = stringFor(p)
}
