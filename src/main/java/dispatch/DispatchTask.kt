/*
 * For type 14, starts the LocalStore's current index manager, rebuilding its collection index; any
 * other type does nothing.
 */
package dispatch

import local.LocalStore

class DispatchTask(val obj: Any?, val type: Int) : Runnable {
  override fun run() {
    when (type) {
      14 -> (obj as LocalStore).indexManager.start()
    }
  }
}
