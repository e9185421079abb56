/*
 * Keeps crash reporting state. A CrashlyticsController owns a reports directory, an in-memory
 * queue of reports not yet written and a task that is already resolved when the controller is
 * built. CrashlyticsCore.init builds a controller for a directory and publishes the new core as
 * the one getInstance returns.
 */
package crashlyticscore

import com.google.android.gms.tasks.TaskCompletionSource
import crashreports.CrashReport
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class CrashlyticsController(val reportsDir: File) {
  val checkForUnsentReportsCalled = AtomicBoolean(false)
  val pendingReports = ConcurrentLinkedQueue<CrashReport>()
  /** Whether reportsDir held reports written by an earlier run when this controller was created. */
  val unsentReportsAvailable = TaskCompletionSource<Boolean>().apply { setResult(!reportsDir.list().isNullOrEmpty()) }
}

class CrashlyticsCore(val core: Core) {
  class Core(val controller: CrashlyticsController)

  companion object {
    @Volatile private var instance: CrashlyticsCore? = null

    fun init(reportsDir: File) = CrashlyticsCore(Core(CrashlyticsController(reportsDir))).also { instance = it }

    /**
     * Throws NullPointerException until init has run.
     */
    fun getInstance() = instance!!
  }
}
