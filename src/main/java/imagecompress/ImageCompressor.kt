/*
 * Holds a compress call and its result consumer; reply posts the bytes, or null, to the consumer
 * on the main looper through a type-6 TaskRunner.
 */
package imagecompress

import android.os.Handler
import android.os.Looper
import app.tasks.TaskRunner
import channels.ChannelHandler
import channels.MethodCall

class ImageCompressor(val call: MethodCall, val result: ChannelHandler.ResultConsumer) {
  fun reply(bytes: ByteArray?) {
    Handler(Looper.getMainLooper()).post(TaskRunner(6, result, bytes))
  }
}
