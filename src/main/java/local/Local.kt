/*
 * An in-memory local store. Persistence holds remote documents and each user's mutation batches;
 * MutationQueue copies one user's batches on start, IndexManager groups document keys by
 * collection on start, and LocalDocuments overlays the queued mutations on the remote documents.
 * Because both copy on start, later changes in Persistence stay invisible until start runs again.
 * switchUser puts in fresh, unstarted components for another user.
 */
package local

import firestoreauth.UserIdentity
import firestoreutil.FirestoreLogger
import model.DocumentKey
import model.MutationBatch
import core.Target
import core.TargetData

class Persistence {
  val remoteDocuments = HashMap<DocumentKey, Map<String, Any?>>()
  val mutationBatches = HashMap<UserIdentity, MutableList<MutationBatch>>()

  /**
   * Logs at debug level, then runs the operation on the calling thread.
   */
  fun runTransaction(name: String, operation: Runnable) {
    FirestoreLogger.log(1, "Persistence", "Starting transaction: %s", name)
    operation.run()
  }
}

class MutationQueue(val persistence: Persistence, val user: UserIdentity) {
  /**
   * Empty until start, so an unstarted queue contributes no mutations.
   */
  private var batches = emptyList<MutationBatch>()

  fun start() {
    // toList copies, so batches added to Persistence later are not seen.
    batches = persistence.mutationBatches[user].orEmpty().toList()
  }

  fun getAllMutationBatches() = batches
}

/** Each collection's document keys: the remote documents and those the user's batches write. */
class IndexManager(val persistence: Persistence, val user: UserIdentity) {
  /**
   * Empty until start; a collection missing from the map has no keys.
   */
  var collections = emptyMap<String, Set<DocumentKey>>()

  fun start() {
    // The set union counts a key once even when it is both remote and mutated: for alice, remote
    // rooms/a and rooms/b plus her mutation of rooms/a give rooms -> {rooms/a, rooms/b}.
    val keys = persistence.remoteDocuments.keys +
        persistence.mutationBatches[user].orEmpty().flatMap { batch -> batch.mutations.map { it.key } }
    collections = keys.groupBy { it.collection }.mapValues { it.value.toSet() }
  }
}

class LocalStore(val persistence: Persistence, user: UserIdentity) {
  var mutationQueue = MutationQueue(persistence, user)
  var indexManager = IndexManager(persistence, user)
  val localDocuments = LocalDocuments(this)
  /**
   * Each distinct target keeps the TargetData it was first given.
   */
  private val targets = HashMap<Target, TargetData>()

  init {
    mutationQueue.start()
    indexManager.start()
  }

  /** The new user's queue and index stay unstarted until their start tasks run. */
  fun switchUser(user: UserIdentity) {
    mutationQueue = MutationQueue(persistence, user)
    indexManager = IndexManager(persistence, user)
  }

  /**
   * The id is the map size plus one at first allocation, so the first target gets 1 and the next
   * new one 2, while an equal target gets its stored data back.
   */
  fun allocateTarget(target: Target) = targets.getOrPut(target) { TargetData(target, targets.size + 1) }
}

class LocalDocuments(val localStore: LocalStore) {
  /** Each key's remote fields with the queue's mutations applied in batch order; null when absent. */
  fun getDocuments(keys: Iterable<DocumentKey>): Map<DocumentKey, Map<String, Any?>?> {
    // Reads the queue's copy from its last start, in batch order.
    val mutations = localStore.mutationQueue.getAllMutationBatches().flatMap { it.mutations }
    return keys.associateWith { key ->
      mutations.filter { it.key == key }.fold(localStore.persistence.remoteDocuments[key]) { _, mutation -> mutation.value }
    }
  }
}

class LocalStoreTask(val obj: Any?, val type: Int) : Runnable {
  override fun run() {
    when (type) {
      // Starts the current mutation queue, which switchUser leaves unstarted.
      0 -> (obj as LocalStore).mutationQueue.start()
    }
  }
}
