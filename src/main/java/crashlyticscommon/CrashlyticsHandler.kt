/*
 * Queues a crash report on the controller's thread-safe pending queue for a later flush; handle
 * returns the queue's add result, which is true.
 */
package crashlyticscommon

import crashlyticscore.CrashlyticsController
import crashreports.CrashReport

class CrashlyticsHandler(val controller: CrashlyticsController) {
  fun handle(report: CrashReport) = controller.pendingReports.add(report)
}
