/*
 * Holds an initialization flag and the name-and-options result reported for a Firebase app.
 */
package coreplugin

class PluginInitializer {
  var initialized = false
}

class CoreMessages {
  data class PluginResult(val name: String, val options: Map<String, String>)
}
