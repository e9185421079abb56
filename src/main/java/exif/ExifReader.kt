/*
 * Reads the EXIF orientation of an image stream as a rotation in degrees: 90, 180 or 270, and 0
 * for a missing tag or any other orientation value, including the flipped ones.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

class ExifReader(input: InputStream) {
  private val exif = ExifInterface(input)

  fun getRotationDegrees() =
      when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
      }
}
