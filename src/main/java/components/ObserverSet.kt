/*
 * Collects value suppliers until resolve, which calls each pending supplier once under the
 * object's lock, stores the results as a set in values and empties the pending set.
 */
package components

import inject.ValueSupplier

class ObserverSet<T> {
  /** Null until resolved. */
  var values: MutableSet<T>? = null
  val pendingProviders = mutableSetOf<ValueSupplier<T>>()

  fun resolve() = synchronized(this) {
    values = pendingProviders.mapTo(mutableSetOf()) { it.get() }
    pendingProviders.clear()
  }
}
