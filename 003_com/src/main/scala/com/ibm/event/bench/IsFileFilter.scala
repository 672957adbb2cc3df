/*
 * Predicate that keeps only entries that are regular files, so directories are rejected.
 */
package com.ibm.event.bench

import java.io.File

/**
 * accepts only regular files
 */
class IsFileFilter extends ((File) => Boolean) with Serializable {
  def acceptFile(file: File): Boolean = file.isFile
  def apply(file: File): Boolean = acceptFile(file)
}
