package com.ibm.event.datasource

import org.apache.spark.Partition

/** The part of an EventRDD that one engine daemon answers, with the settings to reach it. */
class EventPartition(val index: Int,
                     val hostName: String,
                     val portNumber: Int,
                     val userid: String,
                     val password: String,
                     val connectionTimeout: Int,
                     val connectionAckTimeout: Int,
                     val hasSecurityToken: Boolean,
                     val securityToken: String) extends Partition
