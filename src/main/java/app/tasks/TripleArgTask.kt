/*
 * For type 9, completes the TaskCompletionSource in obj3 with the name and options of the
 * FirebaseAppInstance in obj2, or fails it with the exception when obj2 is not one; any other type
 * does nothing.
 */
package app.tasks

import com.google.android.gms.tasks.TaskCompletionSource
import coreplugin.CoreMessages
import firebaseapp.FirebaseAppInstance

class TripleArgTask(val obj: Any?, val obj2: Any?, val obj3: Any?, val type: Int) : Runnable {
  override fun run() {
    when (type) {
      9 -> {
        val taskCompletionSource = obj3 as TaskCompletionSource<CoreMessages.PluginResult>
        try {
          val app = obj2 as FirebaseAppInstance
          taskCompletionSource.setResult(CoreMessages.PluginResult(app.name, app.options))
        } catch (e: Exception) {
          taskCompletionSource.setException(e)
        }
      }
    }
  }
}
