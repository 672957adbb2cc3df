/*
 * Reads the page state for one numbered slot of a named block from a keyed storage and turns it
 * into Page objects. Construction registers the reader and then runs reload. Reload reads this
 * slot's version int, attaches to a MasterPage owner when a higher-numbered entry exists, and
 * fills pageStatuses with one Option per secondary. collectPages and collectAll walk those
 * statuses to gather pages from the owner, and collectPages uses findFirstOrThrow when there are
 * no statuses. Watchers set on storage keys run reload and notifyListeners again when those keys
 * change.
 */
package com.ibm.event.coordination

import Labels.{ emptyA, emptyB }

import collection.JavaConversions._
import collection.mutable
import com.ibm.event.coordination.BlockReader.{ prefix, suffix }
import org.apache.log4j.Logger

import java.nio.ByteBuffer

class BlockReader(
  storage: Storage, name: String, index: Int, path: String, key: String, secondaryPath: String)
    extends PageSource {

  Registry register this

  override def getSlot = getIndex

  /**
   * With no statuses the result is exactly one page from findFirstOrThrow, which throws if no
   * entry matches; otherwise only the Some statuses can add pages.
   */
  def collectPages() = {

    var buffer = new mutable.ArrayBuffer[Page]()

    getPageStatuses.size match {
      case 0 ⇒
        buffer += findFirstOrThrow()
      case _ ⇒

        val entries = storage entries getName

        getPageStatuses foreach {

          case None ⇒
          // ignore

          case Some(_) ⇒

            // A missing storage entry is logged at debug level and skipped instead of failing the
            // whole collection.
            val notFound = !(entries contains s"$name${prefix}$index")

            if (notFound) {
              getLog debug s"${emptyA}$index${emptyB}"
            }
            else {
              // The cast throws ClassCastException if the owner is not a SecondaryPage.
              buffer += getOwner.asInstanceOf[SecondaryPage] getFellowChecked index
            }
        }
    }

    buffer
  }

  /**
   * Scans the name's entries for one whose number after the prefix equals this index, and builds a
   * MasterPage with empty content and page arrays whose secondary count is read as text from
   * storage.
   */
  def findFirstOrThrow(): Page = {

    // returns a master page

    storage.entries(getName) foreach {

      case entry if entry matches s"${getName}${prefix}(\\d+)" ⇒

        val segments = entry split prefix
        segments(1).toInt match {

          case `index` ⇒
            val storageKey = s"${getName}${prefix}${index}"
            // toInt throws NumberFormatException if the stored text is not an integer.
            val secondariesPerPrimary = storage readText suffix
            val numberOfSecondaries = secondariesPerPrimary.toInt
            val primaries = new Array[Page](0)

            return new MasterPage(getStorage, new Array[Byte](0), storageKey, primaries, primaries, numberOfSecondaries)

          case _ ⇒
        }

      case _ ⇒

    }

    // Only reached when no entry carries this index; the message is the index.
    throw new Exception(s"$getIndex")
  }

  def collectAll() = {

    // returns eligible pages

    val entries = storage entries getName
    var collection = new mutable.ArrayBuffer[Page]()

    getPageStatuses foreach {

      case None ⇒
        // ignore

      case Some(_) ⇒

        val slot = index

        // Unlike collectPages, a missing entry is silently skipped and the owner's plain getFellow
        // is used with no cast.
        entries contains s"${getName}${prefix}${slot}" match {
          case true ⇒
            collection += getOwner.getFellow(slot)
          case false ⇒
        }
    }

    collection
  }

  def getVersion() = getVersionValue.get

  def reload(): Unit = {

    // determines page states

    getTasks.clear()

    // Detaching first means a reload never leaves this reader registered with a stale master page.
    if (getOwner != null) {
      getOwner.asInstanceOf[MasterPage] unregister this
      setOwner(null)
    }

    // The ReloadWatcher added here is the only way storage changes under the path trigger another
    // reload.
    addWatch(getPath)

    val versions = storage readBytes getPath
    // Always stores Some, so getVersion's get succeeds once construction has finished.
    setVersionValue(Some(readIntAt(versions, getIndex)))

    // A null result means no higher-numbered entry exists, so no owner registration and no extra
    // watch.
    findMatchingName() match {

      case null ⇒

      case key ⇒

        val masterPage = getOwner.asInstanceOf[MasterPage] // owner needs to be master page
        masterPage.register(this)
        addWatchIfPresent(key)
    }

    val metaData = storage readText secondaryPath
    val secondariesPerPrimary = metaData.toInt
    secondariesPerPrimary > 0 match {
      case true ⇒

        setPageStatuses(new mutable.ArrayBuffer[Option[Int]]())

        val versions = storage readBytes key
        // For example, index 2 with three secondaries per primary gives start 6 and stop 8, so
        // three statuses are read.
        val start = getIndex * metaData.toInt
        val stop = start + metaData.toInt - 1 // the range is inclusive

        for (i ← start to stop) {
          (readIntAt(versions, i), storage exists path) match {
            case (_, false) ⇒
              getPageStatuses += None
            case (0, _) ⇒
              getPageStatuses += Some(0)
            case _ ⇒
              getPageStatuses += Some(readIntAt(versions, i))
          }
        }

      case false ⇒
    }
  }

  def notifyListeners() = {

    getListeners match {
      case null ⇒
      case listeners ⇒
        listeners foreach { listener ⇒
          listener notify this
        }
    }

  }

  def addWatch(key: String): Unit = {
    val refreshable = new ReloadWatcher(this)
    this.getTasks += refreshable
    storage watchEntries (key, refreshable)
  }

  def addWatchIfPresent(key: String) = {
    storage exists key match {
      case true ⇒
        val task = new ReloadFallback(this)
        getTasks += task
        storage watch (key, task)
      case false ⇒
    }
  }

  /**
   * Returns the first entry, in the order storage lists them, whose number is greater than this
   * index; entries numbered at or below the index are skipped.
   */
  def findMatchingName(): String = {

    // looks for a cache page that holds page
    // page might be a primary or a secondary

    storage.entries(getName) foreach {

      case entry if entry matches s"${getName}${prefix}(\\d+)" ⇒

        // ignore index page as well as secondary key pages

        val segments = entry split prefix
        val slot = BlockReader.this.index

        segments(1).toInt match {

          case this.index                                ⇒

          case inBetween if inBetween <= slot             ⇒
          // ignore previous slots

          case inBetween if inBetween > slot || slot == 0 ⇒

            return s"$name${prefix}${inBetween}"
        }

      case _ ⇒
    }

    // null tells reload that there is no owner to register with.
    null
  }

  // reads the four bytes of the given slot as a big-endian int
  def readIntAt(buffer: Array[Byte], page: Int): Int = {

    // Slot 2 reads bytes 8 to 11; a buffer shorter than page * 4 + 4 throws
    // ArrayIndexOutOfBoundsException.
    ByteBuffer.wrap(Array[Byte](buffer(page * 4), buffer(page * 4 + 1), buffer(page * 4 + 2), buffer(page * 4 + 3))).getInt
  }

  private val log = Logger getLogger getClass.getName

  private var listeners: mutable.ListBuffer[Listener] = new mutable.ListBuffer[Listener]()

  private var owner: Page = null

  private var versionValue: Option[Int] = None

  private var tasks = new mutable.ListBuffer[Refreshable]()

  private var pageStatuses: mutable.ArrayBuffer[Option[Int]] = new mutable.ArrayBuffer[Option[Int]](0)

  // Runs after the fields above are initialized, because reload clears tasks and replaces
  // pageStatuses; placing it earlier would find them null.
  reload()

  def addEntry(b: Listener): Unit = getListeners += b

  def getStorage = storage

  def getName = name

  def getIndex = index

  def getPath = path

  def getLog = log

  private def getListeners = listeners

  private def setListeners(value: mutable.ListBuffer[Listener]) = listeners = value

  private def getOwner = owner

  def setOwner(value: Page) = owner = value

  def getVersionValue = versionValue

  private def setVersionValue(value: Option[Int]) = versionValue = value

  def getTasks = tasks

  private def setTasks(value: mutable.ListBuffer[Refreshable]) = tasks = value

  def getPageStatuses = pageStatuses

  private def setPageStatuses(value: mutable.ArrayBuffer[Option[Int]]) = pageStatuses = value
}

object BlockReader {

  val suffix = ""

  val blank = ""

  val prefix = ""
}
