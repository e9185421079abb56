/*
 * Recompresses an image file: compress decodes it, scales and rotates it with one matrix, encodes
 * it in the object's format and writes the bytes to out. ImageFormatRegistry maps the numeric
 * format codes to these encoders.
 */
package imageformats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import fileio.FileUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

class ImageFormat(val format: Bitmap.CompressFormat) {
  fun compress(context: Context, path: String, out: OutputStream, width: Int, height: Int, quality: Int,
      rotate: Int, ignoreIfLarger: Boolean, maxTargetWidth: Int, maxTargetHeight: Int) {
    // An undecodable file throws instead of writing anything.
    val source = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("Cannot decode $path")
    // Scaled down, never up, to cover the width x height box, then to fit the max target where set.
    var scale = minOf(1f, maxOf(width.toFloat() / source.width, height.toFloat() / source.height))
    // For example, 400 x 200 into a 100 x 100 box keeps max(0.25, 0.5) = 0.5, giving 200 x 100; a
    // max target width of 100 then lowers it to 0.25, giving 100 x 50. A max target of zero or
    // less is ignored.
    if (maxTargetWidth > 0) scale = minOf(scale, maxTargetWidth.toFloat() / source.width)
    if (maxTargetHeight > 0) scale = minOf(scale, maxTargetHeight.toFloat() / source.height)
    val matrix = Matrix().apply {
      postScale(scale, scale)
      // Rotation is applied after scaling, and createBitmap sizes the result to the rotated
      // bounds, so 90 degrees swaps width and height.
      postRotate(rotate.toFloat())
    }
    val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    val bytes = ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()
    val file = File(path)
    // With ignoreIfLarger, the original file's bytes are written whenever the new encoding is
    // larger than the file on disk.
    out.write(if (ignoreIfLarger && bytes.size > file.length()) FileUtils.readBytes(file) else bytes)
  }
}

object ImageFormatRegistry {
  // 2 (HEIC) has no encoder here and stays unknown.
  val formats = mapOf(
      0 to ImageFormat(Bitmap.CompressFormat.JPEG),
      1 to ImageFormat(Bitmap.CompressFormat.PNG),
      3 to ImageFormat(Bitmap.CompressFormat.WEBP))
}
