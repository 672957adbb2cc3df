/*
 * Declares a final private class with no members or behavior.
 */
package com.ibm.event.oltp

private final class EmptyMarker {}
