/*
 * A single-method supplier of a value, queued by ObserverSet until it resolves.
 */
package inject

fun interface ValueSupplier<T> {
  fun get(): T
}
