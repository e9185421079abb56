/*
 * A global switch for FileUtils debug logging, off by default.
 */
package logging

object LogConfig {
  var debug = false
}
