package com.ibm.event.example

/**
 * Options of BARApp; each field is set by its option, the defaults apply otherwise.
 * With maxruntime at Int.MaxValue, BARApp inserts numBatches batches; an empty connString keeps
 * the endpoints the configuration already holds.
 */
case class ConfigSesDemo(
  seed: Int = 0,
  satellites: Int = 24,
  numBatches: Int = 10,
  maxruntime: Int = Int.MaxValue,
  numRowsPerBatch: Int = 1000,
  minpkid: Int = 0,
  maxpkid: Int = 1000000,
  connString: String = "",
  createDb: Boolean = false,
  createTables: Boolean = false,
  ingest: Boolean = false,
  query: Boolean = false,
  dropTables: Boolean = false,
  dropDb: Boolean = false,
  dbname: String = "testdb",
  queries: Map[String, String] = Map())
