package com.ibm.event.bench

/**
 * Settings of a benchmark run, as parsed from the command line by ArgumentParser.
 */
case class ConnectionConfig(endpoints: String = null,
                            user: String = null,
                            skipPasswordPrompt: Boolean = false,
                            databaseName: String = null,
                            tableName: String = null,
                            inputPath: String = null,
                            batchSize: Int = 10000,
                            threadCount: Int = 1)
