// Stand-in for Firebase Firestore, which no reachable registry serves: the exception of job 11 and
// the obfuscated terminate i() of job 28.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
  enum class Code { CANCELLED }
}

class FirebaseFirestore {
  var terminated = false

  /** Terminates this instance. */
  fun i(): Task<Void> {
    terminated = true
    return Tasks.forResult(null)
  }
}
