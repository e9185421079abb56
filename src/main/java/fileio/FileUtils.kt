/*
 * Logs debug messages only while LogConfig.debug is on, and reads a whole file into memory.
 */
package fileio

import android.util.Log
import java.io.File
import logging.LogConfig

object FileUtils {
  fun log(msg: String) {
    if (LogConfig.debug) Log.d("FileUtils", msg)
  }

  fun readBytes(file: File) = file.readBytes()
}
