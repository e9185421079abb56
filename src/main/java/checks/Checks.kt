/*
 * Throws an AssertionError with the formatted message when the condition is false; the message is
 * formatted only on failure.
 */
package checks

object Checks {
  fun hardAssert(condition: Boolean, format: String, vararg args: Any?) {
    if (!condition) throw AssertionError(String.format(format, *args))
  }
}
