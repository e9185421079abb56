/*
 * Wraps a TaskCompletionSource so that a caller can complete or fail its task. TaskCallbackAdapter
 * ties a Callback to a SettableTask that carries no value.
 */
package concurrent

import com.google.android.gms.tasks.TaskCompletionSource

class SettableTask<T> {
  private val source = TaskCompletionSource<T>()
  val task get() = source.task

  fun complete(v: T) = source.setResult(v)

  fun fail(e: Exception) = source.setException(e)

  interface Callback

  class TaskCallbackAdapter(val owner: SettableTask<Void?>) : Callback
}
