/*
 * Exception carrying only a message text, with no cause attached.
 */
package com.ibm.event.rollup.pipeline

class PipelineException(msgText: String) extends Exception(msgText) {
}
