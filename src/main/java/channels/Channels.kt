/*
 * Declares a method call value with its name and arguments, a single-method result consumer, and
 * an emitter that sends events and then finishes.
 */
package channels

class MethodCall(val method: String, val arguments: Any?)

interface ChannelHandler {
  fun interface ResultConsumer {
    fun accept(result: Any?)
  }
}

interface StreamHandler {
  interface EventEmitter {
    fun send(event: Any?)

    fun finish()
  }
}
