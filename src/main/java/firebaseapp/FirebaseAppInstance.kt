/*
 * Each new instance registers itself by name in the shared INSTANCES map under LOCK, replacing an
 * earlier instance with the same name; the map keeps the order in which names were first added.
 */
package firebaseapp

class FirebaseAppInstance(val name: String, val options: Map<String, String>) {
  init {
    synchronized(LOCK) { INSTANCES[name] = this }
  }

  companion object {
    val LOCK = Any()
    val INSTANCES = LinkedHashMap<String, FirebaseAppInstance>()
  }
}
