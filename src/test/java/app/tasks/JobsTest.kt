package app.tasks

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Looper.getMainLooper
import android.os.Parcel
import android.view.View
import android.widget.FrameLayout
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend.WindowLayoutChangeCallbackWrapper
import app.tasks.DefaultEffectsController.*
import app.tasks.EffectsController.*
import chain.*
import channels.*
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation
import com.transistorsoft.locationmanager.adapter.callback.*
import com.transistorsoft.locationmanager.http.*
import com.transistorsoft.locationmanager.location.*
import components.ObserverSet
import concurrent.SettableTask
import crashlyticscommon.CrashlyticsHandler
import crashlyticscore.CrashlyticsController
import crashreports.CrashReport
import imagecompress.ImageCompressor
import inject.ValueSupplier
import intents.*
import java.io.File
import messages.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import windowlayout.LayoutInfo
import workfutures.*
import workutils.*

@RunWith(RobolectricTestRunner::class)
class JobsTest {
  @get:Rule val tmp = TemporaryFolder()
  val context = RuntimeEnvironment.getApplication()
  val container = FrameLayout(context)

  @Test fun fragmentJobs() {
    val shown = FragmentOperation(State.VISIBLE, Fragment(View(context)))
    val removed = FragmentOperation(State.REMOVED, Fragment(View(context)))
    container.addView(removed.fragment.view)
    val transition = FragmentTransition(listOf(TransitionInfo(shown), TransitionInfo(removed)))
    TaskRunner(transition, container).run()
    assertEquals(listOf(shown.fragment.view), (0 until container.childCount).map(container::getChildAt))
    val other = FragmentTransition(listOf())
    shown.effects.addAll(listOf(transition, other))
    TaskRunner(0, shown, transition).run()
    assertFalse(shown.isComplete)
    TaskRunner(0, shown, other).run()
    assertTrue(shown.isComplete)
    val controller = DefaultEffectsController(container)
    val back = FragmentBackOperation(State.GONE, shown.fragment)
    TaskRunner(2, controller, back).run()
    assertEquals(View.VISIBLE, shown.fragment.view!!.visibility)
    controller.pendingOperations += back
    TaskRunner(2, controller, back).run()
    assertEquals(View.GONE, shown.fragment.view!!.visibility)
  }

  @Test fun foregroundInfo() {
    val runnable = ForegroundRunnable(Worker("info"))
    val result = ResultFuture<Any?>()
    TaskRunner(4, runnable, result).run()
    assertEquals("info", result.value)
    runnable.future.cancel(false)
    val cancelled = ResultFuture<Any?>()
    TaskRunner(4, runnable, cancelled).run()
    assertTrue((cancelled.value as BaseFuture.Cancellation).interrupted)
  }

  fun image(width: Int, height: Int, format: Bitmap.CompressFormat, orientation: String? = null) = tmp.newFile().also { f ->
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(-65536) }.compress(format, 90, f.outputStream())
    orientation?.let { ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, it); saveAttributes() } }
  }

  fun compress(file: File, width: Int, height: Int, keepExif: Boolean, format: Int, maxWidth: Int = 0): Bitmap? {
    var reply: Any? = "none"
    val args = listOf(file.path, width, height, 90, 0, keepExif, format, false, maxWidth, 0)
    TaskRunner(5, ImageCompressor(MethodCall("compress", args)) { reply = it }, context).run()
    shadowOf(getMainLooper()).idle()
    return (reply as ByteArray?)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
  }

  @Test fun compressImages() {
    val jpeg = compress(image(400, 200, Bitmap.CompressFormat.JPEG), 100, 100, false, 0)!!
    assertEquals(listOf(200, 100), listOf(jpeg.width, jpeg.height))
    val png = compress(image(400, 200, Bitmap.CompressFormat.PNG), 100, 100, false, 1, maxWidth = 100)!!
    assertEquals(listOf(100, 50), listOf(png.width, png.height))
    assertNull(compress(image(40, 20, Bitmap.CompressFormat.PNG), 10, 10, false, 2))
    assertNull(compress(image(40, 20, Bitmap.CompressFormat.PNG), 0, 0, false, 0))
  }

  @Test fun exifQuarterTurnSwapsBox() {
    val rotated = compress(image(400, 200, Bitmap.CompressFormat.JPEG, "6"), 100, 50, true, 0)!!
    assertEquals(listOf(100, 200), listOf(rotated.width, rotated.height))
  }

  @Test fun jobFinishedWithoutReschedule() {
    val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
    TaskRunner(7, service, JobParameters.CREATOR.createFromParcel(Parcel.obtain())).run()
    assertTrue(shadowOf(service).isJobFinished)
    assertFalse(shadowOf(service).isRescheduleNeeded)
  }

  @Test fun observerSet() {
    val observers = ObserverSet<String>()
    TaskRunner(8, observers, ValueSupplier { "a" }).run()
    assertNull(observers.values)
    observers.resolve()
    TaskRunner(8, observers, ValueSupplier { "b" }).run()
    assertEquals(setOf("a", "b"), observers.values)
  }

  @Test fun runnableAndCallableOutcomes() {
    val ok = SettableTask<Void?>()
    TaskRunner(9, Runnable {}, SettableTask.TaskCallbackAdapter(ok)).run()
    assertTrue(ok.task.isSuccessful)
    val failed = SettableTask<Void?>()
    TaskRunner(9, Runnable { error("x") }, SettableTask.TaskCallbackAdapter(failed)).run()
    assertEquals("x", failed.task.exception!!.message)
    val value = TaskCompletionSource<Any?>()
    TaskRunner(17, CallableTask { 5 }, value).run()
    assertEquals(5, value.task.result)
    val error = TaskCompletionSource<Any?>()
    TaskRunner(17, CallableTask { error("y") }, error).run()
    assertEquals("y", error.task.exception!!.message)
  }

  @Test fun chainRunsStepsInOrder() {
    val ran = mutableListOf<Int>()
    val steps = (1..3).map { RunnableStep { ran += it } }
    val chain = ChainedRunnable(steps, Runnable::run)
    TaskRunner(19, chain, steps[0]).run()
    assertEquals(listOf(1, 2, 3), ran)
    assertSame(steps[2], chain.current)
  }

  @Test fun dispatchJobs() {
    val got = mutableListOf<Any?>()
    val layout = LayoutInfo()
    TaskRunner(3, WindowLayoutChangeCallbackWrapper { got += it }, layout).run()
    TaskRunner(6, ChannelHandler.ResultConsumer { got += it }, "bytes").run()
    val controller = CrashlyticsController(tmp.newFolder())
    val report = CrashReport(Exception())
    TaskRunner(10, CrashlyticsHandler(controller), report).run()
    assertEquals(listOf(report), controller.pendingReports.toList())
    val intent = Intent("go")
    TaskRunner(16, IntentHandler { got += it }, intent).run()
    val event = MessageEvent("m", 1)
    TaskRunner(18, MessageDispatcher { got += it }, event).run()
    TaskRunner(20, BackgroundGeolocation(), object : TSCallback {
      override fun onSuccess() { got += "success" }
      override fun onFailure(error: String) {}
    }).run()
    val http = HttpService().apply { listeners += { got += it } }
    val response = HttpResponse(200, "ok")
    TaskRunner(21, http, response).run()
    val manager = TSLocationManager()
    val location = TSLocation()
    TaskRunner(22, manager, SingleLocationResult(location)).run()
    assertSame(location, manager.lastLocation)
    TaskRunner(23, object : TSLocationCallback {
      override fun onLocation(location: TSLocation) { got += location }
      override fun onError(code: Int) {}
    }, location).run()
    TaskRunner(99, object : StreamHandler.EventEmitter {
      override fun send(event: Any?) { got += event }
      override fun finish() { got += "end" }
    }, hashMapOf("k" to 1)).run()
    assertEquals(listOf(layout, "bytes", intent, event, "success", response, location, hashMapOf("k" to 1), "end"), got)
  }
}
