/*
 * Keeps the open event streams by name; clearState finishes every emitter before emptying the map.
 * instanceCache is shared by all plugin objects.
 */
package firestoreplugin

import channels.StreamHandler
import com.google.firebase.firestore.FirebaseFirestore

class FirestorePlugin {
  val eventEmitters = HashMap<String, StreamHandler.EventEmitter>()

  fun clearState() {
    eventEmitters.values.forEach { it.finish() }
    eventEmitters.clear()
  }

  companion object {
    val instanceCache = HashMap<FirebaseFirestore, String>()
  }
}
