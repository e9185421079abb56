/*
 * Worker returns its foreground info as an already completed future; ForegroundRunnable holds a
 * worker and a result future of its own.
 */
package workutils

import workfutures.ResultFuture

class Worker(val foregroundInfo: Any) {
  fun getForegroundInfoAsync() = ResultFuture<Any>().apply { set(foregroundInfo) }
}

class ForegroundRunnable(val worker: Worker) {
  val future = ResultFuture<Void?>()
}
