package model

/** A document's path, such as "rooms/a", under its collection "rooms". */
data class DocumentKey(val path: String) {
  val collection get() = path.substringBeforeLast('/')

  companion object {
    val EMPTY_KEY_SET = KeySet(emptySet())
  }
}

class KeySet(private val keys: Set<DocumentKey>) : Iterable<DocumentKey> by keys {
  fun insert(key: DocumentKey) = KeySet(keys + key)
}

class MutationBatch(val batchId: Int, val mutations: List<Mutation>)

/** Sets the document's fields; null deletes it. */
class Mutation(val key: DocumentKey, val value: Map<String, Any?>?)
