package com.ibm.event

package object rollup {
  /** The roll-up's JMX control bean under the name its other version used. */
  type MBeanRegistry = Controller
}
