/*
 * Identifies a user by uid and is used as a map key, so equal uids, null included, are the same
 * user.
 */
package firestoreauth

data class UserIdentity(val uid: String?)
