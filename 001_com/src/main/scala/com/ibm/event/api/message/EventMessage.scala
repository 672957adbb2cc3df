/*
 * Turns the messages of the client protocol into bytes on a data stream and back. Each message's
 * writeTo writes its fields in declaration order, and its companion's parseFrom reads them back in
 * that same order. A string is an Int byte count followed by UTF-8 bytes, and a list is an Int
 * count followed by its elements. ReplyMessage is the top-level unit that EventClient parses from
 * each REPLY frame: it starts with a kind byte. A topology reply nests ClientZooKeeperInfo, whose
 * nodes are ZKNodeMsg and whose databases are ZKDataBaseMsg, which hold ZKTableGroupMsg, which
 * hold ZKShardMsg. Any other kind carries one length-prefixed stride.
 */
package com.ibm.event.api.message

import java.io.{DataInputStream, DataOutputStream}

import scala.collection.JavaConverters._

import com.google.protobuf.ByteString

/**
 * The messages of the client protocol, in the protobuf style the callers use (getX, lists as
 * java.util.List, builders where a caller changes a message). Each message writes itself to and
 * reads itself from a data stream, fields in declaration order.
 */
object EventMessage {

  object QueryPayload {
    /** What the payload bytes of a request hold. */
    sealed abstract class Type(val getNumber: Int)
    object Type {
      case object NOT_APPLICABLE extends Type(0)
      case object QUERY_TRANSCAN extends Type(1)
      case object INGEST_TRANSCAN extends Type(2)

      /**
       * Returns null, not an exception, for a number that none of the three types has, so callers
       * must check for null.
       */
      def valueOf(number: Int): Type =
        Seq(NOT_APPLICABLE, QUERY_TRANSCAN, INGEST_TRANSCAN).find(_.getNumber == number).orNull
    }
  }

  /**
   * The prefix counts bytes, not characters: "é" is written as length 2 followed by two bytes.
   */
  private[event] def writeString(out: DataOutputStream, s: String): Unit = {
    val bytes = s.getBytes("UTF-8")
    out.writeInt(bytes.length)
    out.write(bytes)
  }

  /**
   * readFully blocks until all the announced bytes have arrived, and throws EOFException if the
   * stream ends first.
   */
  private[event] def readString(in: DataInputStream): String = {
    val bytes = new Array[Byte](in.readInt())
    in.readFully(bytes)
    new String(bytes, "UTF-8")
  }

  /**
   * The count goes first so that readList knows how many elements follow. Each w must write to
   * this same out, or the count and the elements part.
   */
  private def writeList[T](out: DataOutputStream, l: java.util.List[T])(w: T => Unit): Unit = {
    out.writeInt(l.size)
    l.asScala.foreach(w)
  }

  /**
   * r is by-name, so Seq.fill evaluates it once per element, in order, after the count has been
   * read. For example, a count of 3 makes it read three elements.
   */
  private def readList[T](in: DataInputStream)(r: => T): java.util.List[T] =
    Seq.fill(in.readInt())(r).asJava

  /** One stride of a query reply: the schema text of the reply, or a batch of rows. */
  class QueryReply(stride: ByteString) {
    def getStride(): ByteString = stride
  }

  class ZKShardMsg(shardID: Int, leaderNodeID: Int, replicaNodeIDs: java.util.List[Integer]) {
    def getShardID(): Int = shardID
    def getLeaderNodeID(): Int = leaderNodeID
    def getReplicaNodeIDsList(): java.util.List[Integer] = replicaNodeIDs

    def writeTo(out: DataOutputStream): Unit = {
      out.writeInt(shardID)
      out.writeInt(leaderNodeID)
      writeList(out, replicaNodeIDs)(id => out.writeInt(id))
    }
    override def toString: String = s"shard $shardID leader $leaderNodeID replicas $replicaNodeIDs"
  }

  object ZKShardMsg {
    def parseFrom(in: DataInputStream): ZKShardMsg =
      // Scala evaluates arguments left to right, so these reads follow the order of writeTo: shard
      // id, leader id, then the replica list.
      new ZKShardMsg(in.readInt(), in.readInt(), readList(in)(Integer.valueOf(in.readInt())))
  }

  class ZKTableGroupMsg(name: String, tablegroupID: Int, shards: java.util.List[ZKShardMsg]) {
    def getName(): String = name
    def getTablegroupID(): Int = tablegroupID
    def getShardsList(): java.util.List[ZKShardMsg] = shards
    def getShardsCount(): Int = shards.size

    def writeTo(out: DataOutputStream): Unit = {
      writeString(out, name)
      out.writeInt(tablegroupID)
      writeList(out, shards)(_.writeTo(out))
    }
    override def toString: String = s"tablegroup $name ($tablegroupID) ${shards.asScala.mkString("[", ", ", "]")}"
  }

  object ZKTableGroupMsg {
    def parseFrom(in: DataInputStream): ZKTableGroupMsg =
      new ZKTableGroupMsg(readString(in), in.readInt(), readList(in)(ZKShardMsg.parseFrom(in)))
  }

  class ZKDataBaseMsg(name: String, dbID: Long, sharedPath: String,
                      tablegroups: java.util.List[ZKTableGroupMsg]) {
    def getName(): String = name
    def getDbID(): Long = dbID
    def getSharedPath(): String = sharedPath
    def getTablegroupsList(): java.util.List[ZKTableGroupMsg] = tablegroups

    def writeTo(out: DataOutputStream): Unit = {
      writeString(out, name)
      out.writeLong(dbID)
      writeString(out, sharedPath)
      writeList(out, tablegroups)(_.writeTo(out))
    }
    override def toString: String =
      s"database $name ($dbID) $sharedPath ${tablegroups.asScala.mkString("[", ", ", "]")}"
  }

  object ZKDataBaseMsg {
    def parseFrom(in: DataInputStream): ZKDataBaseMsg =
      new ZKDataBaseMsg(readString(in), in.readLong(), readString(in),
        readList(in)(ZKTableGroupMsg.parseFrom(in)))
  }

  /** A daemon of the engine. */
  class ZKNodeMsg(nodeID: Int, hostname: String, port: Int, dpath: String, isActive: Boolean) {
    /**
     * Copies all five fields into a Builder. The Builder's only setter is for the hostname, so it
     * can change only that field.
     */
    def toBuilder: ZKNodeMsg.Builder = new ZKNodeMsg.Builder(nodeID, hostname, port, dpath, isActive)

    def writeTo(out: DataOutputStream): Unit = {
      out.writeInt(nodeID)
      writeString(out, hostname)
      out.writeInt(port)
      writeString(out, dpath)
      out.writeBoolean(isActive)
    }
    override def toString: String = s"node $nodeID $hostname:$port $dpath active=$isActive"
  }

  object ZKNodeMsg {
    class Builder(nodeID: Int, private var hostname: String, port: Int, dpath: String,
                  isActive: Boolean) {
      def setHostname(host: String): Builder = { hostname = host; this }
      def getHostname(): String = hostname
      def getDpath(): String = dpath
      def getIsActive(): Boolean = isActive
      def getPort(): Int = port
      def getNodeID(): Int = nodeID
    }

    def parseFrom(in: DataInputStream): ZKNodeMsg =
      new ZKNodeMsg(in.readInt(), readString(in), in.readInt(), readString(in), in.readBoolean())
  }

  /** The engine's topology: its daemons and databases, and the version of its schema. */
  class ClientZooKeeperInfo(schemaVersion: Long, nodes: java.util.List[ZKNodeMsg],
                            databases: java.util.List[ZKDataBaseMsg]) {
    def getSchemaVersion(): Long = schemaVersion
    def getNodesList(): java.util.List[ZKNodeMsg] = nodes
    def getDatabasesList(): java.util.List[ZKDataBaseMsg] = databases

    def writeTo(out: DataOutputStream): Unit = {
      out.writeLong(schemaVersion)
      writeList(out, nodes)(_.writeTo(out))
      writeList(out, databases)(_.writeTo(out))
    }
    override def toString: String =
      s"schema version $schemaVersion, nodes $nodes, databases $databases"
  }

  object ClientZooKeeperInfo {
    class Builder {
      /**
       * Ignores any builder state and always returns schema version 0 with empty node and database
       * lists.
       */
      def build(): ClientZooKeeperInfo = new ClientZooKeeperInfo(0L,
        new java.util.ArrayList[ZKNodeMsg](), new java.util.ArrayList[ZKDataBaseMsg]())
    }
    def newBuilder(): Builder = new Builder

    def parseFrom(in: DataInputStream): ClientZooKeeperInfo =
      new ClientZooKeeperInfo(in.readLong(), readList(in)(ZKNodeMsg.parseFrom(in)),
        readList(in)(ZKDataBaseMsg.parseFrom(in)))
  }

  /**
   * One message of a response: a query reply stride (the schema stride of a query, or a data
   * stride) or the engine's topology.
   */
  class ReplyMessage private (val kind: Int, queryReply: QueryReply,
                              zkReply: ClientZooKeeperInfo) {
    def isSchema: Boolean = kind == ReplyMessage.SCHEMA
    def getQueryReply(): QueryReply = queryReply
    def hasClientZooKeeperReply(): Boolean = zkReply != null
    def getClientZooKeeperReply(): ClientZooKeeperInfo = zkReply

    /**
     * Whether the body is topology or stride is decided by the presence of zkReply, not by kind.
     * The stride is written as an Int length followed by its bytes, the same shape that parseFrom
     * reads back.
     */
    def writeTo(out: DataOutputStream): Unit = {
      out.writeByte(kind)
      if (zkReply != null) {
        zkReply.writeTo(out)
      } else {
        out.writeInt(queryReply.getStride.size)
        queryReply.getStride.writeTo(out)
      }
    }
    override def toString: String =
      if (zkReply != null) s"ClientZooKeeperReply($zkReply)"
      else s"QueryReply(${if (isSchema) "schema" else "data"}, ${queryReply.getStride.size} bytes)"
  }

  object ReplyMessage {
    val SCHEMA = 1
    val DATA = 2
    val ZOOKEEPER = 3

    /**
     * ByteString.copyFrom copies the array, so changes the caller makes to stride afterwards do
     * not reach the message.
     */
    def schema(stride: Array[Byte]): ReplyMessage =
      new ReplyMessage(SCHEMA, new QueryReply(ByteString.copyFrom(stride)), null)
    def data(stride: Array[Byte]): ReplyMessage =
      new ReplyMessage(DATA, new QueryReply(ByteString.copyFrom(stride)), null)
    def zooKeeper(info: ClientZooKeeperInfo): ReplyMessage = new ReplyMessage(ZOOKEEPER, null, info)

    /**
     * The byte read here is compared with the Int constants by value. Every kind other than
     * ZOOKEEPER is read as a stride and keeps its byte unchanged. For example, the bytes 1, then 5
     * as an Int, then five bytes become a schema message with a 5-byte stride.
     */
    def parseFrom(in: DataInputStream): ReplyMessage = in.readByte() match {
      case ZOOKEEPER => zooKeeper(ClientZooKeeperInfo.parseFrom(in))
      case kind =>
        val stride = new Array[Byte](in.readInt())
        in.readFully(stride)
        new ReplyMessage(kind, new QueryReply(ByteString.copyFrom(stride)), null)
    }
  }
}
