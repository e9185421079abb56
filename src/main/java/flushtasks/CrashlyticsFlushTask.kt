/*
 * Drains the controller's pending queue, writing each report's stack trace to a new temporary file
 * in the reports directory, and returns once poll finds the queue empty.
 */
package flushtasks

import crashlyticscore.CrashlyticsController
import java.io.File

class CrashlyticsFlushTask(val controller: CrashlyticsController) {
  fun flush() {
    while (true) {
      val report = controller.pendingReports.poll() ?: return
      File.createTempFile("report", ".txt", controller.reportsDir).writeText(report.error.stackTraceToString())
    }
  }
}
