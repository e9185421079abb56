// Stand-in for Firebase Auth, a sign-in service not rebuilt here: no user is signed in until a caller
// sets one. Field names are the obfuscated ones that job 24 reads.
package com.google.firebase.auth

import firebaseapp.FirebaseAppInstance

class FirebaseAuth private constructor() {
  /** The signed-in user. */
  @JvmField var f: FirebaseUser? = null
  @JvmField val h = Any()
  /** The language code. */
  @JvmField var i: String? = null

  companion object {
    private val instances = HashMap<FirebaseAppInstance, FirebaseAuth>()

    @JvmStatic fun getInstance(app: FirebaseAppInstance) = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
  }
}

class FirebaseUser(val uid: String, val email: String?, val displayName: String?)
