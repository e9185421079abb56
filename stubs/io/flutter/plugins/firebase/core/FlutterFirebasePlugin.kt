// Stand-in for the Flutter Firebase core plugin's registry, which no reachable registry serves.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

interface FlutterFirebasePlugin {
  fun didReinitializeFirebaseCore(): Task<Void>

  companion object {
    val cachedThreadPool: ExecutorService = Executors.newCachedThreadPool()
  }
}

object FlutterFirebasePluginRegistry {
  private val plugins = HashMap<String, FlutterFirebasePlugin>()

  fun registerPlugin(name: String, plugin: FlutterFirebasePlugin) = synchronized(plugins) { plugins[name] = plugin }

  /** Completes when every registered plugin has reinitialized. */
  fun didReinitializeFirebaseCore(): Task<Void> =
      Tasks.whenAll(synchronized(plugins) { plugins.values.map { it.didReinitializeFirebaseCore() } })
}
