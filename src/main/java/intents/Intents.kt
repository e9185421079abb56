/*
 * Single-method interfaces: one handles an Intent, the other computes a value.
 */
package intents

import android.content.Intent

fun interface IntentHandler {
  fun handle(intent: Intent)
}

fun interface CallableTask<T> {
  fun call(): T
}
