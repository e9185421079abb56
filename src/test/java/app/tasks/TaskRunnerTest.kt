/*
 * Robolectric tests for the type-coded TaskRunner jobs. Each test builds the objects a job type
 * takes, runs the job directly or on a background thread, and checks the visible effect on
 * fragments, futures, images, local and remote stores, streams, plugins or crash reports. The
 * Firestore tests share one fixture: alice and bob with different mutation batches over the same
 * remote documents, a SyncEngine started for alice, and an EventManager installed as its callback.
 * Work posted to the main looper is flushed with the shadow looper before results are read.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.*
import android.graphics.Bitmap.CompressFormat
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
import com.google.android.gms.tasks.*
import com.google.firebase.auth.*
import com.google.firebase.firestore.*
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation
import com.transistorsoft.locationmanager.adapter.callback.*
import com.transistorsoft.locationmanager.http.*
import com.transistorsoft.locationmanager.location.*
import components.ObserverSet
import concurrent.SettableTask
import core.*
import coreplugin.*
import crashlyticscommon.*
import crashlyticscore.*
import crashlyticsmessages.*
import crashlyticsplugin.*
import crashreports.*
import firebaseapp.FirebaseAppInstance
import firestoreauth.UserIdentity
import firestoreplugin.FirestorePlugin
import firestoreutil.SerialExecutor
import flushtasks.CrashlyticsFlushTask
import imagecompress.ImageCompressor
import inject.ValueSupplier
import intents.*
import io.flutter.plugins.firebase.core.*
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import local.*
import messages.*
import model.*
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import remote.*
import rpc.*
import windowlayout.LayoutInfo
import workfutures.*
import workutils.*

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
  // Gives each test fresh files for images and report directories.
  @get:Rule val tmp = TemporaryFolder()
  val context = RuntimeEnvironment.getApplication()
  // The ViewGroup that the fragment views are added to and removed from.
  val container = FrameLayout(context)

  @Test fun fragmentJobs() {
    val shown = FragmentOperation(State.VISIBLE, Fragment(View(context)))
    val removed = FragmentOperation(State.REMOVED, Fragment(View(context)))
    // The removed fragment starts attached so that the transition has a view to take out.
    container.addView(removed.fragment.view)
    val transition = FragmentTransition(listOf(TransitionInfo(shown), TransitionInfo(removed)))
    // Running the transition applies each operation's final state, adding the shown view and
    // detaching the removed one, so only the shown view is left.
    TaskRunner(transition, container).run()
    assertEquals(listOf(shown.fragment.view), (0 until container.childCount).map(container::getChildAt))
    val other = FragmentTransition(listOf())
    shown.effects.addAll(listOf(transition, other))
    // Type 0 completes one effect of the operation; with two effects registered, one remains, so
    // the operation is not yet complete.
    TaskRunner(0, shown, transition).run()
    assertFalse(shown.isComplete)
    // The second completion empties the list and marks the operation complete.
    TaskRunner(0, shown, other).run()
    assertTrue(shown.isComplete)
    val controller = DefaultEffectsController(container)
    val back = FragmentBackOperation(State.GONE, shown.fragment)
    // Type 2 leaves a back operation that is not pending on the controller unapplied, so the view
    // stays visible.
    TaskRunner(2, controller, back).run()
    assertEquals(View.VISIBLE, shown.fragment.view!!.visibility)
    controller.pendingOperations += back
    // Once the operation is pending, its GONE state is applied.
    TaskRunner(2, controller, back).run()
    assertEquals(View.GONE, shown.fragment.view!!.visibility)
  }

  @Test fun foregroundInfo() {
    val runnable = ForegroundRunnable(Worker("info"))
    val result = ResultFuture<Any?>()
    // Type 4 copies the worker's foreground info into the given future.
    TaskRunner(4, runnable, result).run()
    assertEquals("info", result.value)
    runnable.future.cancel(false)
    val cancelled = ResultFuture<Any?>()
    // After the runnable's own future is cancelled, the given future ends with a Cancellation
    // whose interrupted flag is true, although cancel was called with false.
    TaskRunner(4, runnable, cancelled).run()
    assertTrue((cancelled.value as BaseFuture.Cancellation).interrupted)
  }

  // Writes a solid bitmap of the given size and format to a new temporary file, and with an
  // orientation string also stores it as the file's EXIF orientation tag.
  fun image(width: Int, height: Int, format: Bitmap.CompressFormat, orientation: String? = null) = tmp.newFile().also { f ->
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(-65536) }.compress(format, 90, f.outputStream())
    orientation?.let { ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, it); saveAttributes() } }
  }

  // Runs type 5 with a compress call and returns the decoded reply, or null when the reply was
  // null.
  fun compress(file: File, width: Int, height: Int, keepExif: Boolean, format: Int, maxWidth: Int = 0): Bitmap? {
    // Starts as a non-byte-array value, so if no reply arrives the cast below throws instead of
    // reading as a null reply.
    var reply: Any? = "none"
    // The list order is the one type 5 reads; only the path, box, keepExif, format code and max
    // width vary between calls.
    val args = listOf(file.path, width, height, 90, 0, keepExif, format, false, maxWidth, 0)
    TaskRunner(5, ImageCompressor(MethodCall("compress", args)) { reply = it }, context).run()
    // The reply is posted to the main looper, so the looper must be idled before reply is read.
    shadowOf(getMainLooper()).idle()
    return (reply as ByteArray?)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
  }

  @Test fun compressImages() {
    // 400 x 200 into 100 x 100 keeps the larger ratio, 0.5, so the result is 200 x 100 and covers
    // the box rather than fitting it.
    val jpeg = compress(image(400, 200, CompressFormat.JPEG), 100, 100, false, 0)!!
    assertEquals(listOf(200, 100), listOf(jpeg.width, jpeg.height))
    // A max width of 100 caps the scale at 0.25, giving 100 x 50.
    val png = compress(image(400, 200, CompressFormat.PNG), 100, 100, false, 1, maxWidth = 100)!!
    assertEquals(listOf(100, 50), listOf(png.width, png.height))
    // Code 2 has no entry in ImageFormatRegistry, and the reply is null.
    assertNull(compress(image(40, 20, CompressFormat.PNG), 10, 10, false, 2))
    // A 0 x 0 box gives a scale of 0, and the reply is null.
    assertNull(compress(image(40, 20, CompressFormat.PNG), 0, 0, false, 0))
    // With keepExif and the orientation tag set, the wide 400 x 200 source comes back 100 x 200,
    // taller than wide, so the tag's rotation was applied.
    val rotated = compress(image(400, 200, CompressFormat.JPEG, "6"), 100, 50, true, 0)!!
    assertEquals(listOf(100, 200), listOf(rotated.width, rotated.height))
  }

  @Test fun jobFinishedWithoutReschedule() {
    val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
    // Type 7 finishes the job on the service without asking for a reschedule; the parameters come
    // from an empty parcel.
    TaskRunner(7, service, JobParameters.CREATOR.createFromParcel(Parcel.obtain())).run()
    assertTrue(shadowOf(service).isJobFinished)
    assertFalse(shadowOf(service).isRescheduleNeeded)
  }

  @Test fun observerSet() {
    val observers = ObserverSet<String>()
    // Before resolve the supplier is only queued, so values stays null.
    TaskRunner(8, observers, ValueSupplier { "a" }).run()
    assertNull(observers.values)
    observers.resolve()
    // resolve turned the first supplier into "a", and this one is added to the resolved set
    // directly.
    TaskRunner(8, observers, ValueSupplier { "b" }).run()
    assertEquals(setOf("a", "b"), observers.values)
  }

  @Test fun runnableAndCallableOutcomes() {
    val ok = SettableTask<Void?>()
    // Type 9 succeeds the adapter's task when the runnable returns and fails it with the thrown
    // exception otherwise.
    TaskRunner(9, Runnable {}, SettableTask.TaskCallbackAdapter(ok)).run()
    assertTrue(ok.task.isSuccessful)
    val failed = SettableTask<Void?>()
    TaskRunner(9, Runnable { error("x") }, SettableTask.TaskCallbackAdapter(failed)).run()
    assertEquals("x", failed.task.exception!!.message)
    val value = TaskCompletionSource<Any?>()
    // Type 17 does the same for a CallableTask, passing its value or its exception to the
    // completion source.
    TaskRunner(17, CallableTask { 5 }, value).run()
    assertEquals(5, value.task.result)
    val error = TaskCompletionSource<Any?>()
    TaskRunner(17, CallableTask { error("y") }, error).run()
    assertEquals("y", error.task.exception!!.message)
  }

  @Test fun chainRunsStepsInOrder() {
    val ran = mutableListOf<Int>()
    val steps = (1..3).map { RunnableStep { ran += it } }
    // Runnable::run as the executor runs each step inline, so the whole chain finishes inside the
    // first run call.
    val chain = ChainedRunnable(steps, Runnable::run)
    TaskRunner(19, chain, steps[0]).run()
    assertEquals(listOf(1, 2, 3), ran)
    // current ends on the last step, after which afterStep finds no further step.
    assertSame(steps[2], chain.current)
  }

  @Test fun dispatchJobs() {
    // Each job delivers its second argument to the handler, so got records the order of delivery.
    val got = mutableListOf<Any?>()
    val layout = LayoutInfo()
    TaskRunner(3, WindowLayoutChangeCallbackWrapper { got += it }, layout).run()
    TaskRunner(6, ChannelHandler.ResultConsumer { got += it }, "bytes").run()
    val controller = CrashlyticsController(tmp.newFolder())
    val report = CrashReport(Exception())
    // Type 10 only queues the report on the controller; nothing is written to the directory yet.
    TaskRunner(10, CrashlyticsHandler(controller), report).run()
    assertEquals(listOf(report), controller.pendingReports.toList())
    val intent = Intent("go")
    TaskRunner(16, IntentHandler { got += it }, intent).run()
    val event = MessageEvent("m", 1)
    TaskRunner(18, MessageDispatcher { got += it }, event).run()
    // Type 20 reports success to the callback.
    TaskRunner(20, BackgroundGeolocation(), object : TSCallback {
      override fun onSuccess() { got += "success" }
      override fun onFailure(error: String) {}
    }).run()
    val http = HttpService().apply { listeners += { got += it } }
    val response = HttpResponse(200, "ok")
    TaskRunner(21, http, response).run()
    val manager = TSLocationManager()
    val location = TSLocation()
    // Type 22 stores the location from the single location result as the manager's last location.
    TaskRunner(22, manager, SingleLocationResult(location)).run()
    assertSame(location, manager.lastLocation)
    TaskRunner(23, object : TSLocationCallback {
      override fun onLocation(location: TSLocation) { got += location }
      override fun onError(code: Int) {}
    }, location).run()
    // Type 99 sends the map as one event and then finishes the emitter, so "end" comes last.
    TaskRunner(99, object : StreamHandler.EventEmitter {
      override fun send(event: Any?) { got += event }
      override fun finish() { got += "end" }
    }, hashMapOf("k" to 1)).run()
    assertEquals(listOf(layout, "bytes", intent, event, "success", response, location, hashMapOf("k" to 1), "end"), got)
  }

  val alice = UserIdentity("alice")
  val bob = UserIdentity("bob")
  val a = DocumentKey("rooms/a")
  // Remote holds rooms/a {n:1} and rooms/b {n:2}; alice's batch sets rooms/a to {n:10} and bob's
  // deletes rooms/b, so each user sees a different rooms view.
  val persistence = Persistence().apply {
    remoteDocuments += mapOf(a to mapOf("n" to 1), DocumentKey("rooms/b") to mapOf("n" to 2))
    mutationBatches[alice] = mutableListOf(MutationBatch(1, listOf(Mutation(a, mapOf("n" to 10)))))
    mutationBatches[bob] = mutableListOf(MutationBatch(2, listOf(Mutation(DocumentKey("rooms/b"), null))))
  }
  val remote = RemoteStore(WatchStream(), WriteStream())
  // The LocalStore constructor starts alice's queue and index.
  val sync = SyncEngine(LocalStore(persistence, alice), remote, alice)
  // Creating the EventManager installs it as the engine's callback, which listen asserts.
  val events = EventManager(sync)
  val client = FirestoreClientHolder(sync, events)
  val seen = mutableListOf<ViewSnapshot>()

  // Type 12 registers a listener that appends every snapshot it receives to seen.
  fun listen(path: String, cacheOnly: Boolean) = TaskRunner(12, client, QueryListener(Query(path), cacheOnly) { seen += it }).run()

  // Runs the job on a new thread and joins it, so the task is settled before it is returned.
  fun background(type: Int, obj: Any?) = TaskCompletionSource<Any?>().also { thread { TaskRunner(type, obj, it).run() }.join() }.task

  @Test fun credentialChange() {
    // Two cache-only listens raise two snapshots at once: rooms with alice's mutation applied, and
    // an empty users view.
    listen("rooms", true)
    listen("users", true)
    val waiting = TaskCompletionSource<Void?>()
    // A write callback left waiting under key 1.
    sync.pendingWritesCallbacks[1] = mutableListOf(waiting)
    // Switching to the same user raises nothing new and leaves the watch stream Initial.
    TaskRunner(11, client, alice).run()
    assertEquals(2, seen.size)
    assertEquals(StreamState.Initial, remote.watchStream.state)
    remote.enableNetwork()
    // The Error close leaves the watch stream in Error with a 1000 ms backoff.
    remote.watchStream.close(StreamState.Error, GrpcStatus(14, null))
    // Switching to bob fails the waiting callback with CANCELLED, empties the map and raises rooms
    // again from bob's view, where rooms/b is deleted and rooms/a has no mutation, so it reads
    // {n:1}.
    TaskRunner(11, client, bob).run()
    assertEquals(FirebaseFirestoreException.Code.CANCELLED, (waiting.task.exception as FirebaseFirestoreException).code)
    assertTrue(sync.pendingWritesCallbacks.isEmpty())
    assertEquals(listOf(mapOf(a to mapOf("n" to 10), DocumentKey("rooms/b") to mapOf("n" to 2)), mapOf(), mapOf(a to mapOf("n" to 1))),
        seen.map { it.documents })
    // The watch stream is Open at once despite the backoff from the earlier error.
    assertEquals(StreamState.Open, remote.watchStream.state)
    // A holder without a SyncEngine fails with an AssertionError.
    assertThrows(AssertionError::class.java) { TaskRunner(11, FirestoreClientHolder(null, events), bob).run() }
  }

  @Test fun listenActions() {
    // A cache-only listen raises the cached view but registers no remote target.
    listen("rooms", true)
    assertEquals(1, seen.size)
    assertTrue(remote.listenTargets.isEmpty())
    // A listen that is not cache-only registers the rooms target with the remote store.
    listen("rooms", false)
    assertEquals(listOf(Target("rooms")), remote.listenTargets.values.map { it.target })
    // Another cache-only listen on rooms brings seen to two snapshots.
    listen("rooms", true)
    assertEquals(2, seen.size)
    // A second collection adds a second target, while rooms keeps its single entry because
    // allocateTarget returns its existing id.
    listen("users", false)
    assertEquals(2, remote.listenTargets.size)
  }

  @Test fun streamJobs() {
    val stream = WatchStream()
    val status = GrpcStatus(14, "down")
    // Type 13 reports a close on the observer's stream and fails with an AssertionError while the
    // stream is still Initial.
    assertThrows(AssertionError::class.java) { TaskRunner(13, WatchStream.StreamObserver(stream), status).run() }
    stream.start()
    // Once the stream is started, the close leaves it in Error.
    TaskRunner(13, WatchStream.StreamObserver(stream), status).run()
    assertEquals(StreamState.Error, stream.state)
    // The error set a 1000 ms backoff, so start waits in Backoff until the main looper has
    // advanced a second.
    stream.start()
    assertEquals(StreamState.Backoff, stream.state)
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(StreamState.Open, stream.state)
    // Type 14 logs the headers under the stream's class name as the tag.
    TaskRunner(14, WriteStreamHandler(WriteStream()), Headers(mapOf("k" to "v"))).run()
    assertTrue(ShadowLog.getLogsForTag("WriteStream").any { it.msg.contains("{k=v}") })
    // Both tasks run inline, and the permit is back afterwards; had it not been released, the
    // second execute would block.
    val executor = SerialExecutor(Runnable::run)
    executor.execute { seen.clear() }
    executor.execute { seen.clear() }
    assertEquals(1, executor.semaphore.availablePermits())
  }

  @Test fun terminateAll() {
    val stores = listOf(FirebaseFirestore(), FirebaseFirestore())
    stores.forEach { FirestorePlugin.instanceCache[it] = "app" }
    val plugin = FirestorePlugin()
    var finished = 0
    plugin.eventEmitters["s"] = object : StreamHandler.EventEmitter {
      override fun send(event: Any?) {}
      override fun finish() { finished++ }
    }
    // Type 28, run in the background, terminates every cached Firestore instance, empties the
    // cache, and finishes and drops each event emitter exactly once.
    assertTrue(background(28, plugin).isSuccessful)
    assertTrue(stores.all { it.terminated } && FirestorePlugin.instanceCache.isEmpty() && plugin.eventEmitters.isEmpty())
    assertEquals(1, finished)
  }

  @Test fun authConstants() {
    val app = FirebaseAppInstance("auth", mapOf())
    // On a fresh auth instance, type 24 yields an empty map.
    assertEquals(mapOf<Any?, Any?>(), background(24, app).result)
    FirebaseAuth.getInstance(app).apply {
      f = FirebaseUser("u", "e@x", "Ann")
      i = "fr"
    }
    // After the fields are set, the map holds the language code and the current user, encoded as
    // uid, email and display name.
    assertEquals(mapOf("APP_LANGUAGE_CODE" to "fr", "APP_CURRENT_USER" to listOf("u", "e@x", "Ann")), background(24, app).result)
  }

  @Test fun initializeCore() {
    listOf("one", "two").forEach { FirebaseAppInstance(it, mapOf("projectId" to it)) }
    // The expected list follows INSTANCES in its insertion order.
    val expected = FirebaseAppInstance.INSTANCES.values.map { CoreMessages.PluginResult(it.name, it.options) }
    val initializer = PluginInitializer()
    // The first type-25 run reports every registered app.
    assertEquals(expected, background(25, initializer).result)
    val reinitialized = TaskCompletionSource<Void>()
    // A registered plugin whose reinitialization task is still pending makes the next run wait for
    // it.
    FlutterFirebasePluginRegistry.registerPlugin("p", object : FlutterFirebasePlugin {
      override fun didReinitializeFirebaseCore() = reinitialized.task
    })
    val second = TaskCompletionSource<Any?>()
    val waiting = thread { TaskRunner(25, initializer, second).run() }
    // The bounded join lets the test confirm that the job is still blocked.
    waiting.join(300)
    assertFalse(second.task.isComplete)
    // Completing the plugin's task releases the job, which then reports the same list.
    reinitialized.setResult(null)
    waiting.join()
    assertEquals(expected, second.task.result)
  }

  @Test fun crashReports() {
    val dir = tmp.newFolder()
    // init also makes this core the one getInstance returns.
    val controller = CrashlyticsCore.init(dir).core.controller
    listOf("a", "b").forEach { CrashlyticsHandler(controller).handle(CrashReport(Exception(it))) }
    // Type 27 flushes both queued reports into the directory.
    assertTrue(background(27, CrashlyticsFlushTask(controller)).isSuccessful)
    // Each file's first line is the throwable's header, such as "java.lang.Exception: a", so the
    // text after ": " is the message.
    assertEquals(setOf("a", "b"), dir.listFiles()!!.map { it.readLines()[0].substringAfter(": ") }.toSet())
    assertTrue(controller.pendingReports.isEmpty())
    // The controller was created while the directory was empty, so no unsent reports were
    // available.
    assertEquals(UnsentReportsResult(false), background(26, CrashlyticsPlugin()).result)
    // A new init finds the flushed files, so the next check reports true.
    CrashlyticsCore.init(dir)
    assertEquals(UnsentReportsResult(true), background(26, CrashlyticsPlugin()).result)
    // A second check on the same core reports false.
    assertEquals(UnsentReportsResult(false), background(26, CrashlyticsPlugin()).result)
  }
}
