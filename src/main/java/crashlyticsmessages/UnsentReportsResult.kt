/*
 * Carries whether unsent crash reports were found.
 */
package crashlyticsmessages

data class UnsentReportsResult(val unsentReportsAvailable: Boolean)
