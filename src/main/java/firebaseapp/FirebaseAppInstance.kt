package firebaseapp

/** A named app; a new one registers itself in INSTANCES. */
class FirebaseAppInstance(val name: String, val options: Map<String, String>) {
  init {
    synchronized(LOCK) { INSTANCES[name] = this }
  }

  companion object {
    val LOCK = Any()
    val INSTANCES = LinkedHashMap<String, FirebaseAppInstance>()
  }
}
