/*
 * Runs EventContext end to end through ScalaTest specs: one spec opens, creates and drops a
 * database, and the other creates tables with richer and richer index specifications and reads
 * them back. The engine calls report their outcome as an Option, where empty means success and a
 * defined value carries the error, which the asserts print through getOrElse. The table spec
 * shares one mutable context that a before hook recreates as oltptestdb and an after hook drops,
 * so each test starts on a fresh database and can reuse the table name Foo.
 */
package com.ibm.event.oltp

import org.scalatest.{BeforeAndAfter, FlatSpec, Matchers}

import org.apache.spark.sql.types._

import com.ibm.event.catalog._

class OLTPContextDatabaseTests extends FlatSpec with Matchers {

  "EventContext" should "report an error if an non-existent database is " +
      "attempted to be opened" in {
    // Opening an unknown name is expected to return a defined Option, meaning an error value,
    // rather than throw.
    EventContext.openDatabase("this_database_does_not_exist") shouldBe defined
  }

  it should "create a new database, be able to open it later on, and drop it" in {
    val ctx: EventContext = EventContext.createDatabase("oltptestdb")
    // The context from createDatabase can reopen its own database, and an empty result means the
    // open succeeded.
    ctx.openDatabase() shouldBe empty

    // Dropping at the end leaves the name free for the table spec's before hook.
    EventContext.dropDatabase("oltptestdb") shouldBe empty
  }
}

class OLTPContextTableTests extends FlatSpec
    with BeforeAndAfter with Matchers {

  /**
   * Holds no context until the before hook runs, and is replaced before each test.
   */
  private var ctx: EventContext = _

  before {
    ctx = EventContext.createDatabase("oltptestdb")
  }

  after {
    // The drop result is ignored here, so a failed drop does not fail the test.
    EventContext.dropDatabase("oltptestdb")
  }

  "EventContext" should "create a table without index specification" in {
    // Four non-nullable Long columns; both trailing column lists name only c0 in this case.
    val schema = TableSchema("Foo",
      StructType(Seq(StructField("c0", LongType, false),
        StructField("c1", LongType, false),
        StructField("c2", LongType, false),
        StructField("c3", LongType, false))),
      Seq[String]("c0"),
      Seq[String]("c0"))

    val result = ctx.createTable(schema)
    // getOrElse prints the error text on failure and "success" only when the Option is empty,
    // which cannot happen inside a failing assert.
    assert(result.isEmpty, "create table: " + result.getOrElse("success"))

    // compare returned schema and original schema
    val resolvedSchema = ctx.getTable("Foo")
    val engineSchema = resolvedSchema.toBaseTableSchema

    // Equality shows that the engine round-trips the table name, column types, nullability and
    // both column lists unchanged.
    assert(engineSchema == schema, "Resolved schema from engine: " +
      engineSchema + ", expected: " + schema)
  }

  it should "create a table with index specification (equal cols only)" in {
    val schema = TableSchema("Foo",
      StructType(Seq(StructField("c0", LongType, false),
        StructField("c1", LongType, false),
        StructField("c2", LongType, false),
        StructField("c3", LongType, false))),
      Seq[String]("c0"),
      Seq[String]("c0"))
    // Equal column c0 only, with no sort or include columns given.
    val index = IndexSpecification("FooIndex", schema,
      Seq[String]("c0"))

    val result = ctx.createTableWithIndex(schema, index)
    assert(result.isEmpty, "create table: " + result.getOrElse("success"))

    // compare returned schema and original schema
    val resolvedSchema = ctx.getTable("Foo")
    val engineSchema = resolvedSchema.toBaseTableSchema

    assert(engineSchema == schema, "Resolved schema from engine: " +
      engineSchema + ", expected: " + schema)

    // the returned base table schema misses index specification, hence,
    // query separately
    assert(resolvedSchema.tableIndexes.length == 1,
      "Returned schema has more than one index: " +
        resolvedSchema.tableIndexes.length)

    // we already checked the length, so we can directly get from
    // sequence
    val resolvedIndex = resolvedSchema.tableIndexes.head
        .asInstanceOf[IndexSpecification]
    // The cast throws ClassCastException if the engine returns another index type, and equality
    // then checks name, schema and column lists.
    assert(resolvedIndex == index, "Resolved index from engine: " +
      resolvedIndex + ", expected: " + index)
  }

  it should "create a table with index specification (equal and sort cols)" in {
    // The second column list grows to c0 and c1, matching the sort column added to the index
    // below.
    val schema = TableSchema("Foo",
      StructType(Seq(StructField("c0", LongType, false),
        StructField("c1", LongType, false),
        StructField("c2", LongType, false),
        StructField("c3", LongType, false))),
      Seq[String]("c0"),
      Seq[String]("c0", "c1"))
    // c1 becomes a sort column ordered ascending with nulls first, alongside equal column c0.
    val index = IndexSpecification("FooIndex", schema,
      Seq[String]("c0"),
      Seq[SortSpecification](SortSpecification("c1",
        ColumnOrder.AscendingNullsFirst)))

    val result = ctx.createTableWithIndex(schema, index)
    assert(result.isEmpty, "create table: " + result.getOrElse("success"))

    // compare returned schema and original schema
    val resolvedSchema = ctx.getTable("Foo")
    val engineSchema = resolvedSchema.toBaseTableSchema

    assert(engineSchema == schema, "Resolved schema from engine: " +
      engineSchema + ", expected: " + schema)

    // the returned base table schema misses index specification, hence,
    // query separately
    assert(resolvedSchema.tableIndexes.length == 1,
      "Returned schema has more than one index: " +
        resolvedSchema.tableIndexes.length)

    // we already checked the length, so we can directly get from
    // sequence
    val resolvedIndex = resolvedSchema.tableIndexes.head
        .asInstanceOf[IndexSpecification]
    assert(resolvedIndex == index, "Resolved index from engine: " +
      resolvedIndex + ", expected: " + index)
  }

  it should "create a table with index specification (equal, sort, and " +
    "include cols)" in {
    // Same four columns as the other tests, built from an Array with named nullable arguments.
    val schema = TableSchema("Foo",
      StructType(Array(StructField("c0", LongType, nullable = false),
        StructField("c1", LongType, nullable = false),
        StructField("c2", LongType, nullable = false),
        StructField("c3", LongType, nullable = false))),
      Seq[String]("c0"),
      Seq[String]("c0", "c1"))
    // Uses every index part: equal column c0, c1 sorted descending with nulls last, and c2 as an
    // include column.
    val index = IndexSpecification("FooIndex", schema,
      Seq[String]("c0"),
      Seq[SortSpecification](SortSpecification("c1",
        ColumnOrder.DescendingNullsLast)),
      Seq[String]("c2"))

    // The same round-trip checks follow, so the descending order and the include column must both
    // survive the engine.
    val result = ctx.createTableWithIndex(schema, index)
    assert(result.isEmpty, "create table: " + result.getOrElse("success"))

    // compare returned schema and original schema
    val resolvedSchema = ctx.getTable("Foo")
    val engineSchema = resolvedSchema.toBaseTableSchema

    assert(engineSchema == schema, "Resolved schema from engine: " +
      engineSchema + ", expected: " + schema)

    // the returned base table schema misses index specification, hence,
    // query separately
    assert(resolvedSchema.tableIndexes.length == 1,
      "Returned schema has more than one index: " +
        resolvedSchema.tableIndexes.length)

    // we already checked the length, so we can directly get from
    // sequence
    val resolvedIndex = resolvedSchema.tableIndexes.head
        .asInstanceOf[IndexSpecification]
    assert(resolvedIndex == index, "Resolved index from engine: " +
      resolvedIndex + ", expected: " + index)
  }
}
