/*
 * A minimal future whose completion is first-wins under the object's lock. Listeners added before
 * completion run on the completing thread after the lock is released, and listeners added later
 * run at once on the caller's thread. cancel completes with a Cancellation value, and setFuture
 * copies another future's value once that one is done.
 */
package workfutures

open class BaseFuture<V> {
  class Cancellation(val interrupted: Boolean)

  @Volatile var value: Any? = null
    private set
  @Volatile var isDone = false
    private set
  private val listeners = mutableListOf<Runnable>()

  fun addListener(listener: Runnable) {
    // The check and the queueing share the lock complete uses, so a listener is either queued
    // before completion or run directly, and is not missed.
    val done = synchronized(this) { isDone.also { if (!it) listeners.add(listener) } }
    if (done) listener.run()
  }

  protected fun complete(result: Any?): Boolean {
    val toRun = synchronized(this) {
      // A later complete or cancel returns false and keeps the first value.
      if (isDone) return false
      value = result
      isDone = true
      listeners.toList()
    }
    toRun.forEach { it.run() }
    return true
  }

  fun cancel(interrupt: Boolean) = complete(Cancellation(interrupt))
}

class ResultFuture<V> : BaseFuture<V>() {
  fun set(v: V) = complete(v)

  /**
   * Copies other's value, a Cancellation included, once other is done; if this future completed
   * first, complete does nothing.
   */
  fun setFuture(other: BaseFuture<out V>) = other.addListener { complete(other.value) }
}
