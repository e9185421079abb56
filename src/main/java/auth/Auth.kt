/*
 * Turns a FirebaseUser into UserDetails and flattens those into a list in the order uid, email,
 * display name; the last two may be null.
 */
package auth

import com.google.firebase.auth.FirebaseUser

class AuthMessages {
  data class UserDetails(val uid: String, val email: String?, val displayName: String?)
}

object AuthUserUtils {
  fun toUserDetails(user: FirebaseUser) = AuthMessages.UserDetails(user.uid, user.email, user.displayName)

  fun encodeUserDetails(details: AuthMessages.UserDetails) = listOf(details.uid, details.email, details.displayName)
}
