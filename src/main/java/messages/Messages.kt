/*
 * A named event with optional data, and a single-method dispatcher for it.
 */
package messages

fun interface MessageDispatcher {
  fun dispatch(event: MessageEvent)
}

class MessageEvent(val name: String, val data: Any?)
