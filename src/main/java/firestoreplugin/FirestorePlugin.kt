package firestoreplugin

import channels.StreamHandler
import com.google.firebase.firestore.FirebaseFirestore

class FirestorePlugin {
  /** Open event streams by name. */
  val eventEmitters = HashMap<String, StreamHandler.EventEmitter>()

  fun clearState() {
    eventEmitters.values.forEach { it.finish() }
    eventEmitters.clear()
  }

  companion object {
    /** Each cached instance's app name. */
    val instanceCache = HashMap<FirebaseFirestore, String>()
  }
}
