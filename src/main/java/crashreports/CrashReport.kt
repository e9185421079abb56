/*
 * Wraps the throwable whose stack trace a flush writes out.
 */
package crashreports

class CrashReport(val error: Throwable)
