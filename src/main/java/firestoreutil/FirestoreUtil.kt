/*
 * Logs formatted messages at debug level for level 1 and as warnings otherwise. SerialExecutor
 * takes its single permit before passing each task to the wrapped executor in a type-15
 * TaskRunner, so execute waits while the permit is out.
 */
package firestoreutil

import android.util.Log
import app.tasks.TaskRunner
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

object FirestoreLogger {
  fun log(level: Int, tag: String, format: String, vararg args: Any?) {
    val message = String.format(format, *args)
    if (level == 1) Log.d(tag, message) else Log.w(tag, message)
  }
}

class SerialExecutor(val executor: Executor) : Executor {
  val semaphore = Semaphore(1)

  override fun execute(r: Runnable) {
    semaphore.acquire()
    executor.execute(TaskRunner(15, this, r))
  }
}
