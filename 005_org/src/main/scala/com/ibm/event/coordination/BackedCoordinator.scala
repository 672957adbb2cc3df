package com.ibm.event.coordination

import scala.Array.canBuildFrom
import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable.ArrayBuffer

import com.ibm.event.api.backing.Backing

/**
 * Coordinator over a backing whose missing entries are looked up in the parent coordinator.
 */
class BackedCoordinator(          
    val getBacking : Backing                              ,
    val getParent   : Option[ParentCoordinator] = BackedCoordinator.getDefaultParent) extends Coordinator {
  import BackedCoordinator._

  def this(parentCoord : ParentCoordinator) {
    this(parentCoord.getBacking(), Some(parentCoord))
  }
  
  val getChildren = asScalaBuffer(getBacking.getChildren).to[ArrayBuffer] 
  
  
  override def snapshotItems = asScalaBuffer(getBacking.getNodes).map(new BackingNodes(this)).toArray

  override def getRevision : Long = getBacking.getRevision

  override def first = snapshotItems.filter(new NodeFilter(this)).head

  override def getEntries : Array[Handle] = {
      if(getChildren.length == 0 && getParent.isDefined) { // lazy population of children
        asScalaBuffer(getParent.get.getBacking.getChildren).foreach(new ParentFill(this))
      }

      getChildren.map(new HandleMapper(this)).toArray

    }

  private[this] def findEntry(key : String, throwExc : Boolean) : Option[Handle] = {
    val locatedEntry = getChildren.find(new EntryFinder(this, key))

    if(locatedEntry.isDefined) {
      Some(new EntryHandle(locatedEntry.get, snapshotItems, getParent))
    }
    else {
      if(throwExc)
        throw new Exception(strings(3) + key)
      else
        None
    }
  }
  
  override def lookup(key : String) : Handle = {
    val foundEntry = findEntry(key, getParent.isEmpty)

    if(foundEntry.isDefined) {
      foundEntry.get
    }
    else {
      val parentEntry = getParent.get.lookupEntry(key)
      
      if(parentEntry.isDefined) {
        getChildren += parentEntry.get
      }
      
      findEntry(key, true).get
    }
  }

  /**
   * Not supported by this coordinator.
   * @throws Exception always
   */
  override def flush {
    throw new Exception(strings(4))
  }
  
  /**
   * Not supported by this coordinator.
   * @throws Exception always
   */
  override def reset : Unit = throw new Exception(strings(0))

  /**
   * Not supported by this coordinator.
   * @throws Exception always
   */
  override def openTransaction : Transaction = {
    throw new Exception(strings(2))
  }

  /**
   * Not supported by this coordinator.
   * @throws Exception always
   */
  override def openCursor : Cursor = {
    throw new Exception(strings(1))
  }

  /**
   * Holds no resources, so there is nothing to release.
   */
  override def release {}

  
}

/**
 * Static literals for {@link BackedCoordinator}
 */
object BackedCoordinator {
  
  private val strings = {
    val ss=new Array[String](5)
    ss(0)="5k@NQ6Apf!B96ptN]E"
    ss(1)="T1*b!s2\"k25NEiL&XAWp'Ms!HfM!2=%b(`rS"
    ss(2)="`szTKor*1'RT$oNBFWPK6#!tTObrW(qNs4T<!:WB?u"
    ss(3)="=S|VCeAi2oiHgUxKrm\"pg*Feg~Kgb>="
    ss(4)="Tz>BAZ.qow(q|2puQSLzQ<k|/F<*\"%b:ucHZ*xH5F%,@z"
    ss
  }
  
  def getDefaultParent : Option[ParentCoordinator] = None
  
}
