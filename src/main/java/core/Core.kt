/*
 * A small query engine over the local store. SyncEngine.listen builds a cached ViewSnapshot of a
 * collection from the local documents, stores it per query and passes it to its callback, the
 * EventManager, which hands it to that query's QueryListeners. raiseSnapshots merges changed
 * documents into every stored view whose collection they belong to and raises the views that
 * changed. The EventManager constructor installs itself as the engine's callback, so it must be
 * created before listen or raiseSnapshots are called. A QueryListener holds back a cached first
 * snapshot until it is offline or cache-only.
 */
package core

import checks.Checks
import com.google.android.gms.tasks.TaskCompletionSource
import firestoreauth.UserIdentity
import local.LocalStore
import model.DocumentKey
import remote.RemoteStore

/** The documents directly under the collection at path. */
data class Query(val path: String) {
  fun toTarget() = Target(path)

  /**
   * Only the direct parent collection counts: for "rooms/a/msgs/x" the collection is
   * "rooms/a/msgs", so it does not match "rooms".
   */
  fun matches(key: DocumentKey) = key.collection == path
}

data class Target(val path: String)

/**
 * Built by LocalStore.allocateTarget, which gives each distinct target its own id.
 */
data class TargetData(val target: Target, val targetId: Int)

/**
 * documents holds only existing documents, because deleted ones are filtered out before a snapshot
 * is built.
 */
data class ViewSnapshot(val query: Query, val documents: Map<DocumentKey, Map<String, Any?>>, val isFromCache: Boolean)

enum class OnlineState { UNKNOWN, ONLINE, OFFLINE }

class SyncEngine(val localStore: LocalStore, val remoteStore: RemoteStore, var currentUser: UserIdentity) {
  val pendingWritesCallbacks = HashMap<Int, MutableList<TaskCompletionSource<Void?>>>()
  /**
   * The latest view per query; listen replaces it and raiseSnapshots walks and updates these
   * views.
   */
  val queryViewsByQuery = HashMap<Query, ViewSnapshot>()
  /**
   * Set by the EventManager constructor; listen asserts it is set.
   */
  var callback: EventManager? = null

  /**
   * For example "Trying to call listen before setting callback".
   */
  fun assertCallback(method: String) = Checks.hardAssert(callback != null, "Trying to call %s before setting callback", method)

  /**
   * The first view is read from the local store alone, so it is always marked from cache.
   */
  fun listen(query: Query, listenToRemote: Boolean) {
    assertCallback("listen")
    // A collection the index has not seen gives no keys and an empty view, which is still
    // delivered.
    val keys = localStore.indexManager.collections[query.path].orEmpty()
    // Keys whose document resolves to null, such as one deleted by a mutation, are dropped.
    val documents = localStore.localDocuments.getDocuments(keys).filterNotNullValues()
    val snapshot = ViewSnapshot(query, documents, true)
    // A repeated listen on an equal query replaces the stored view.
    queryViewsByQuery[query] = snapshot
    callback!!.onViewSnapshots(listOf(snapshot))
    // allocateTarget returns the earlier TargetData for an equal target, so listening twice to the
    // same collection keeps one target id.
    if (listenToRemote) remoteStore.listen(localStore.allocateTarget(query.toTarget()))
  }

  /** Applies the changed documents (null: deleted) to every view they belong to. */
  fun raiseSnapshots(changes: Map<DocumentKey, Map<String, Any?>?>, remoteEvent: Any?) {
    // Views with no changed key yield null and are neither updated nor raised again.
    val snapshots = queryViewsByQuery.values.mapNotNull { view ->
      val changed = changes.filterKeys(view.query::matches)
      if (changed.isEmpty()) return@mapNotNull null
      // Map addition lets each change overwrite the view's entry, and a null change then drops it:
      // view {a: {n:1}, b: {n:2}} with change {b: null} gives {a: {n:1}}.
      val documents = (view.documents + changed).filterNotNullValues()
      ViewSnapshot(view.query, documents, view.isFromCache)
    }
    snapshots.forEach { queryViewsByQuery[it.query] = it }
    // Called even when no view changed; an empty list raises no event.
    callback!!.onViewSnapshots(snapshots)
  }

  /**
   * Keeps only non-null values and narrows the value type to non-null.
   */
  private fun <K, V : Any> Map<K, V?>.filterNotNullValues() =
      mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
}

class EventManager(val syncEngine: SyncEngine) {
  /**
   * Filled by the caller; onViewSnapshots skips snapshots for queries that have no entry here.
   */
  val queries = HashMap<Query, QueryListenersInfo>()
  val snapshotsInSyncListeners = mutableListOf<Runnable>()
  val onlineState get() = syncEngine.remoteStore.onlineStateTracker.state

  init {
    syncEngine.callback = this
  }

  /**
   * Stores each snapshot in its query's info and offers it to all its listeners; the in-sync
   * listeners run once, at the end, only when some listener raised an event.
   */
  fun onViewSnapshots(snapshots: List<ViewSnapshot>) {
    var raisedEvent = false
    for (snapshot in snapshots) {
      val info = queries[snapshot.query] ?: continue
      info.viewSnapshot = snapshot
      // No early exit, so every listener sees the snapshot even after one has raised.
      for (listener in info.listeners) if (listener.onViewSnapshot(snapshot)) raisedEvent = true
    }
    if (raisedEvent) raiseSnapshotsInSyncEvent()
  }

  fun raiseSnapshotsInSyncEvent() = snapshotsInSyncListeners.forEach { it.run() }

  class QueryListenersInfo {
    val listeners = mutableListOf<QueryListener>()
    var viewSnapshot: ViewSnapshot? = null

    /**
     * True when at least one listener is not cache-only.
     */
    fun hasRemoteListeners() = listeners.any { it.listensToRemoteStore() }
  }
}

class QueryListener(val query: Query, val cacheOnly: Boolean, val listener: (ViewSnapshot) -> Unit) {
  /**
   * Starts UNKNOWN; for a listener that is not cache-only, only OFFLINE lets a cached first
   * snapshot through.
   */
  var onlineState = OnlineState.UNKNOWN
  var snapshot: ViewSnapshot? = null
  var raisedInitialEvent = false

  fun listensToRemoteStore() = !cacheOnly

  /**
   * For example, a listener that is not cache-only, with state UNKNOWN and a cached snapshot, gets
   * false and waits.
   */
  fun shouldRaiseInitialEvent(snapshot: ViewSnapshot, onlineState: OnlineState) =
      !snapshot.isFromCache || onlineState == OnlineState.OFFLINE || cacheOnly

  /**
   * Marks the first event as raised even when snapshot is null, so later snapshots go straight to
   * the callback.
   */
  fun raiseInitialEvent(snapshot: ViewSnapshot?) {
    raisedInitialEvent = true
    snapshot?.let(listener)
  }

  /**
   * Keeps the latest snapshot even when it is held back and returns whether the callback ran;
   * EventManager uses that to decide on the in-sync event.
   */
  fun onViewSnapshot(snapshot: ViewSnapshot): Boolean {
    this.snapshot = snapshot
    if (!raisedInitialEvent && !shouldRaiseInitialEvent(snapshot, onlineState)) return false
    if (raisedInitialEvent) listener(snapshot) else raiseInitialEvent(snapshot)
    return true
  }
}

class FirestoreClientHolder(val syncEngine: SyncEngine?, val eventManager: EventManager)
