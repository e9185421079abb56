/*
 * Runs one of many unrelated deferred actions from a single Runnable, choosing the branch by the
 * integer type and casting obj and obj2 to whatever that branch expects. The constructors only
 * store their values, and run() does the work each time it is called. Many branches hand the
 * second argument to a method of the first. Others run blocking work and report the result or the
 * exception through a TaskCompletionSource. If a type code is paired with arguments of the wrong
 * classes, a ClassCastException is thrown only when run() reaches the cast, not when the object is
 * built.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend
import app.tasks.DefaultEffectsController.FragmentTransition
import app.tasks.EffectsController.FragmentBackOperation
import app.tasks.EffectsController.FragmentOperation
import auth.AuthMessages
import auth.AuthUserUtils
import chain.ChainedRunnable
import chain.RunnableStep
import channels.ChannelHandler
import channels.StreamHandler
import checks.Checks
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation
import com.transistorsoft.locationmanager.adapter.callback.TSCallback
import com.transistorsoft.locationmanager.adapter.callback.TSLocationCallback
import com.transistorsoft.locationmanager.http.HttpResponse
import com.transistorsoft.locationmanager.http.HttpService
import com.transistorsoft.locationmanager.location.SingleLocationRequest
import com.transistorsoft.locationmanager.location.SingleLocationResult
import com.transistorsoft.locationmanager.location.TSLocation
import com.transistorsoft.locationmanager.location.TSLocationManager
import components.ObserverSet
import concurrent.SettableTask
import concurrent.SettableTask.TaskCallbackAdapter
import core.EventManager
import core.FirestoreClientHolder
import core.OnlineState
import core.QueryListener
import coreplugin.CoreMessages
import coreplugin.PluginInitializer
import crashlyticscommon.CrashlyticsHandler
import crashlyticscore.CrashlyticsCore
import crashlyticsmessages.UnsentReportsResult
import crashlyticsplugin.CrashlyticsPlugin
import crashreports.CrashReport
import dispatch.DispatchTask
import exif.ExifReader
import fileio.FileUtils
import firebaseapp.FirebaseAppInstance
import firestoreauth.UserIdentity
import firestoreplugin.FirestorePlugin
import firestoreutil.FirestoreLogger
import firestoreutil.SerialExecutor
import flushtasks.CrashlyticsFlushTask
import imagecompress.ImageCompressor
import imageformats.ImageFormatRegistry
import inject.ValueSupplier
import intents.CallableTask
import intents.IntentHandler
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import local.LocalStoreTask
import logging.LogConfig
import messages.MessageDispatcher
import messages.MessageEvent
import model.DocumentKey
import remote.StreamState
import remote.WatchStream
import remote.WriteStreamHandler
import rpc.GrpcStatus
import rpc.Headers
import windowlayout.LayoutInfo
import workfutures.BaseFuture
import workfutures.ResultFuture
import workutils.ForegroundRunnable

/**
 * The meaning of obj and obj2 depends only on type, so any new caller must pass them in exactly
 * the order the matching branch casts them.
 */
class TaskRunner(
    val type: Int,
    val obj: Any?,
    val obj2: Any?) :
    Runnable {
  /**
   * The arguments are swapped on purpose: the container becomes obj and the transition becomes
   * obj2, because that is the order branch 1 casts them.
   */
  constructor(runner: FragmentTransition, container: ViewGroup?) : this(1, container, runner)

  override fun run() {
    when (type) {
      0 -> {
        val operation = obj as FragmentOperation
        val transition = obj2 as FragmentTransition
        // The message is built only when verbose logging at level 2 is enabled, so completing the
        // effect costs nothing extra otherwise.
        if (FragmentManagerUtils.isLoggingEnabled(2)) {
          Log.v("FragmentManager",
              "Transition for operation $operation has completed")
        }
        operation.completeEffect(transition)
      }
      1 -> {
        val transition = obj2 as FragmentTransition
        val container = obj as ViewGroup
        // Moves each operation's fragment view to that operation's final state inside the
        // container. Fragments that have no view are skipped instead of failing.
        for (info in transition.transitionInfos) {
          val operation = info.operation
          val view = operation.fragment.view
          if (view != null) {
            TransitionUtils.applyState(operation.finalState, view, container)
          }
        }
      }
      2 -> {
        val controller = obj as EffectsController
        val operation = obj2 as FragmentBackOperation
        // Nothing is applied if the operation has already left the controller's pending list, so
        // an operation that was handled before this runs keeps its view as it is.
        if (controller.pendingOperations.contains(operation)) {
          val finalState = operation.finalState
          val view = operation.fragment.mView
          TransitionUtils.applyState(finalState, view, controller.container)
        }
      }
      3 -> {
        val wrapper = obj as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper
        val layoutInfo = obj2 as LayoutInfo
        wrapper.c.accept(layoutInfo)
      }
      4 -> {
        val runnable = obj as ForegroundRunnable
        val resultFuture = obj2 as ResultFuture<Any?>
        // If the runnable's future already holds a cancellation, the result is cancelled with
        // interruption allowed. Otherwise the result follows the worker's foreground-info future
        // and completes when that future does.
        if (runnable.future.value !is BaseFuture.Cancellation) {
          resultFuture.setFuture(runnable.worker.getForegroundInfoAsync())
        } else {
          resultFuture.cancel(true)
        }
      }
      5 -> {
        val compressor = obj as ImageCompressor
        val context = obj2 as Context
        // The arguments list is read by position, so indexes 0 to 9 must match the order the
        // caller sends them in. A shorter list fails with an index error before any reply is sent.
        val options = compressor.call.arguments as List<Any>

        val sourcePath = options[0] as String
        val width = options[1] as Int
        val height = options[2] as Int
        val quality = options[3] as Int
        var rotate = options[4] as Int
        val keepExif = options[5] as Boolean
        val formatCode = options[6] as Int
        val ignoreIfLarger = options[7] as Boolean
        val maxTargetWidth = options[8] as Int
        val maxTargetHeight = options[9] as Int
        // When the format code has no registered format, the caller gets a null reply and nothing
        // is compressed.
        val format = ImageFormatRegistry.formats.get(formatCode)
        if (format == null) {
          FileUtils.log("No support format.")
          compressor.reply(null)
        } else {
          var orientation = 0
          // Rotation is read from the source file's EXIF data only when keepExif is set. If
          // reading it throws, orientation stays 0 and the image is treated as upright.
          if (keepExif) {
            val src = FileUtils.readBytes(File(sourcePath))
            try {
              orientation = ExifReader(ByteArrayInputStream(src)).getRotationDegrees()
            } catch (e: Exception) {
            }
          }
          var w: Int
          var h: Int
          // A quarter-turn orientation swaps the target sides. For example, width 800, height 600
          // and orientation 90 give w = 600 and h = 800, and the requested rotate of 0 becomes 90.
          if (orientation == 90 || orientation == 270) {
            w = height
            h = width
          } else {
            w = width
            h = height
          }
          rotate += orientation
          val outputStream = ByteArrayOutputStream()
          try {
            format.compress(context, sourcePath, outputStream,
                w, h, quality, rotate, ignoreIfLarger,
                maxTargetWidth, maxTargetHeight)
            val data = outputStream.toByteArray()
            // Exactly one reply is sent on each path: the compressed bytes on success, or null if
            // compression throws.
            compressor.reply(data)
          } catch (e: Exception) {
            if (LogConfig.debug) {
              e.printStackTrace()
            }
            compressor.reply(null)
          } finally {
            outputStream.close()
          }
        }
      }
      6 -> {
        val result = obj2
        // A null consumer means the result is dropped without error.
        val consumer = obj as ChannelHandler.ResultConsumer?
        consumer?.accept(result)
      }
      7 -> {
        val jobParams = obj2 as JobParameters
        val service = obj as JobInfoSchedulerService
        // Passing false for the reschedule flag tells the job scheduler the job is done and should
        // not be retried.
        service.jobFinished(jobParams, false)
      }
      8 -> {
        val supplier = obj2 as ValueSupplier<*>
        val observers = obj as ObserverSet<*>
        // This holds the set's own lock so it cannot race with code that fills in values. Until
        // values exists, the supplier is kept unresolved in pendingProviders; after that, its
        // value is fetched right away and added.
        synchronized(observers) {
          if (observers.values == null) {
            (observers.pendingProviders as MutableSet<Any?>).add(supplier)
          } else {
            (observers.values as MutableSet<Any?>).add(supplier.get())
          }
        }
      }
      9 -> {
        val runnable = obj as Runnable
        val callback = obj2 as SettableTask.Callback
        // The owner is completed with null only if the runnable returns normally. Any exception it
        // throws fails the owner instead.
        try {
          runnable.run()
          (callback as TaskCallbackAdapter).owner.complete(null)
        } catch (e: Exception) {
          (callback as TaskCallbackAdapter).owner.fail(e)
        }
      }
      10 -> (obj as CrashlyticsHandler).handle(obj2 as CrashReport)
      11 -> {
        val openUser = obj2 as UserIdentity
        val client = obj as FirestoreClientHolder
        Checks.hardAssert(client.syncEngine != null, "SyncEngine not yet initialized")
        FirestoreLogger.log(1, "FirestoreClient",
            "Credential changed. Current user: %s", openUser.uid)
        val syncEngine = client.syncEngine!!
        // The user is stored in every case, but the local cleanup below runs only when the
        // identity actually changed. A credential refresh for the same user skips straight to
        // restarting the streams.
        var userChanged = !syncEngine.currentUser.equals(openUser)
        syncEngine.currentUser = openUser
        if (userChanged) {
          // Every waiter registered for pending writes is failed with CANCELLED, because those
          // writes belonged to the previous user. The map is then cleared so none of them is
          // failed twice.
          for ((_, value) in syncEngine.pendingWritesCallbacks) {
            for (source in value) {
              source.setException(
                  FirebaseFirestoreException("'waitForPendingWrites' task is cancelled due to User change.",
                      FirebaseFirestoreException.Code.CANCELLED))
            }
          }
          syncEngine.pendingWritesCallbacks.clear()
          val localStore2 = syncEngine.localStore
          // Mutation batches are collected both before and after switching users. This way,
          // documents touched by either user's outstanding writes are re-read and raised again,
          // and stale local edits do not stay visible.
          val oldOutstandingMutations = localStore2.mutationQueue.getAllMutationBatches()
          localStore2.switchUser(openUser)
          // The transactions are labelled as starting the index manager and then the mutation
          // queue. They run after switchUser so that both work on the new user's data.
          localStore2.persistence.runTransaction("Start IndexManager", DispatchTask(localStore2, 14))
          localStore2.persistence.runTransaction("Start MutationQueue", LocalStoreTask(localStore2, 0))
          val newOutstandingMutations = localStore2.mutationQueue.getAllMutationBatches()
          var affectedDocuments = DocumentKey.EMPTY_KEY_SET
          for (batches in listOf(oldOutstandingMutations, newOutstandingMutations)) {
            for (batch in batches) {
              for (mutation in batch.mutations) {
                affectedDocuments = affectedDocuments.insert(mutation.key)
              }
            }
          }
          syncEngine.raiseSnapshots(localStore2.localDocuments.getDocuments(affectedDocuments), null)
        }
        val remoteStore = syncEngine.remoteStore
        // Streams are restarted only if the network was on. The flag is cleared before disabling
        // so the tracker can be reset to UNKNOWN. Backoff is inhibited so both streams reconnect
        // right away with the new credential instead of waiting out an earlier delay.
        if (remoteStore.networkEnabled) {
          FirestoreLogger.log(1, "RemoteStore",
              "Restarting streams for new credential.")
          remoteStore.networkEnabled = false
          remoteStore.disableNetworkInternal()
          remoteStore.onlineStateTracker.updateState(OnlineState.UNKNOWN)
          remoteStore.writeStream.inhibitBackoff()
          remoteStore.watchStream.inhibitBackoff()
          remoteStore.enableNetwork()
        }
      }
      12 -> {
        val query = obj2 as QueryListener
        val manager = obj as FirestoreClientHolder
        val events = manager.eventManager
        val q = query.query
        // 1: first listener that listens to the remote store, 2: first listener, local only,
        // 3: first remote listener on an already listened query, 4: nothing to set up
        var action = 4
        var listenersInfo = events.queries[q]
        if (listenersInfo == null) {
          listenersInfo = EventManager.QueryListenersInfo()
          events.queries.put(q, listenersInfo)
          // Example: when a query has only a local listener and a new listener also wants remote
          // data, the info already exists but has no remote listeners, so action becomes 3. A
          // second local-only listener on that query leaves action at 4.
          action = if (query.listensToRemoteStore()) 1 else 2
        } else if (!listenersInfo.hasRemoteListeners() && query.listensToRemoteStore()) {
          action = 3
        }
        // The listener is registered and given the current online state before any snapshot is
        // delivered to it. A brand-new listener is expected not to raise its initial event at this
        // step, and the assertion enforces that.
        listenersInfo.listeners.add(query)
        val onlineState = events.onlineState
        query.onlineState = onlineState
        var raisedEvent = false
        val snapshot = query.snapshot
        if (snapshot != null && !query.raisedInitialEvent && query.shouldRaiseInitialEvent(snapshot, onlineState)) {
          query.raiseInitialEvent(query.snapshot)
          raisedEvent = true
        }
        Checks.hardAssert(!raisedEvent, "onOnlineStateChanged() shouldn't raise an event for brand-new listeners.")
        val viewSnapshot = listenersInfo.viewSnapshot
        // If the query already has a view, the new listener gets that snapshot immediately instead
        // of waiting for the next change. When that delivery raises an event, a snapshots-in-sync
        // event follows it.
        if (viewSnapshot != null && query.onViewSnapshot(viewSnapshot)) {
          events.raiseSnapshotsInSyncEvent()
        }
        when (action) {
          1 -> events.syncEngine.listen(q, true)
          2 -> events.syncEngine.listen(q, false)
          3 -> {
            val syncEngine = events.syncEngine
            syncEngine.assertCallback("listenToRemoteStore")
            Checks.hardAssert(syncEngine.queryViewsByQuery.containsKey(q),
                "This is the first listen to query: %s", q)
            // Because the query's view already exists locally, only a target is allocated and a
            // remote listen is sent. The view is not rebuilt.
            val targetData = syncEngine.localStore.allocateTarget(q.toTarget())
            syncEngine.remoteStore.listen(targetData)
          }
        }
      }
      13 -> {
        val status = obj2 as GrpcStatus
        val observer = obj as WatchStream.StreamObserver
        val stream = observer.stream
        // A normal close is logged at level 1 and any other status at level 2. The stream's
        // identity hash, in hex, tells concurrent streams apart in the log.
        if (status.isOk()) {
          FirestoreLogger.log(1, stream.javaClass.simpleName,
              "(%x) Stream closed.", System.identityHashCode(stream))
        } else {
          FirestoreLogger.log(2, stream.javaClass.simpleName,
              "(%x) Stream closed with status: %s.", System.identityHashCode(stream), status)
        }
        Checks.hardAssert(stream.isStarted(), "Can't handle server close on non-started stream!")
        // The stream moves to the Error state even when the status is OK, because the server
        // closing a started stream is treated as unexpected.
        stream.close(StreamState.Error, status)
      }
      14 -> (obj as WriteStreamHandler).handleHeaders(obj2 as Headers)
      15 -> {
        val runnable = obj2 as Runnable
        val executor = obj as SerialExecutor
        runnable.run()
        // The semaphore is released only after the runnable returns, so nothing waiting on it can
        // proceed while this task runs.
        executor.semaphore.release()
      }
      16 -> (obj as IntentHandler).handle(obj2 as Intent)
      17 -> {
        val taskCompletionSource = obj2 as TaskCompletionSource<Any?>
        val callable = obj as CallableTask<*>
        try {
          // The callable's return value, or the exception it throws, settles the task exactly
          // once.
          taskCompletionSource.setResult(callable.call())
        } catch (e: Exception) {
          taskCompletionSource.setException(e)
        }
      }
      18 -> (obj as MessageDispatcher).dispatch(obj2 as MessageEvent)
      19 -> {
        val runnableStep = obj2 as RunnableStep
        val chained = obj as ChainedRunnable
        // The step's action runs first, then the step is recorded as current. afterStep therefore
        // sees the step that has just finished.
        runnableStep.action.run()
        chained.current = runnableStep
        chained.afterStep.run()
      }
      20 -> BackgroundGeolocation.q(obj as BackgroundGeolocation, obj2 as TSCallback)
      21 -> HttpService.b(obj as HttpService, obj2 as HttpResponse)
      22 -> SingleLocationRequest.b(obj as TSLocationManager, obj2 as SingleLocationResult)
      23 -> TSLocationManager.d(obj as TSLocationCallback, obj2 as TSLocation)
      24 -> {
        val firebaseApp = obj as FirebaseAppInstance
        val taskCompletionSource = obj2 as TaskCompletionSource<Any?>
        try {
          // Each key is added only when its value exists. With no signed-in user and no language
          // code, the task completes with an empty map.
          val javaMap = HashMap<Any?, Any?>()
          val firebaseAuth = FirebaseAuth.getInstance(firebaseApp)
          val currentUser = firebaseAuth.f
          var languageCode: String? = null
          synchronized(firebaseAuth.h) {
            languageCode = firebaseAuth.i
          }
          var currentFirebaseUser: AuthMessages.UserDetails? = null
          if (currentUser != null) {
            currentFirebaseUser = AuthUserUtils.toUserDetails(currentUser)
          }
          if (languageCode != null) {
            javaMap["APP_LANGUAGE_CODE"] = languageCode
          }
          if (currentFirebaseUser != null) {
            javaMap["APP_CURRENT_USER"] = AuthUserUtils.encodeUserDetails(currentFirebaseUser)
          }
          taskCompletionSource.setResult(javaMap)
        } catch (e: Exception) {
          taskCompletionSource.setException(e)
        }
      }
      25 -> {
        val taskCompletionSource = obj2 as TaskCompletionSource<Any?>
        val pluginInitializer = obj as PluginInitializer
        try {
          // The first call only marks the initializer as initialized. Every later call blocks
          // until the registry reports that the core has been reinitialized, and only then reads
          // the app instances.
          if (!pluginInitializer.initialized) {
            pluginInitializer.initialized = true
          } else {
            Tasks.await(FlutterFirebasePluginRegistry.didReinitializeFirebaseCore())
          }
          // The instances are copied under the lock, so the slow per-app work below runs without
          // holding it.
          val firebaseAppInstances = synchronized(FirebaseAppInstance.LOCK) {
            ArrayList<FirebaseAppInstance>(FirebaseAppInstance.INSTANCES.values)
          }
          val results = ArrayList<CoreMessages.PluginResult>(firebaseAppInstances.size)
          for (firebaseAppInstance in firebaseAppInstances) {
            val firebaseAppTaskCompletionSource = TaskCompletionSource<CoreMessages.PluginResult>()
            // Each app's work runs on the plugin's cached pool but is awaited before the next one
            // starts. The results therefore keep the order of the copied instances. Tasks.await
            // blocks, so this branch must not run on the main thread.
            FlutterFirebasePlugin.cachedThreadPool.execute(
                TripleArgTask(pluginInitializer, firebaseAppInstance, firebaseAppTaskCompletionSource, 9)
            )
            results.add(Tasks.await(firebaseAppTaskCompletionSource.getTask()))
          }
          taskCompletionSource.setResult(results)
        } catch (e: Exception) {
          taskCompletionSource.setException(e)
        }
      }
      26 -> {
        val taskCompletionSource = obj2 as TaskCompletionSource<Any?>
        val crashlyticsPlugin = obj as CrashlyticsPlugin
        try {
          val controller = CrashlyticsCore.getInstance().core.controller
          // Only the first caller in a process gets the real unsent-reports task. Any later call
          // logs a warning and resolves to false without waiting.
          val task = if (!controller.checkForUnsentReportsCalled.compareAndSet(false, true)) {
            Log.w("FirebaseCrashlytics", "checkForUnsentReports should only be called once per execution.", null)
            Tasks.forResult(false)
          } else {
            controller.unsentReportsAvailable.getTask()
          }
          // This blocks until the reports task settles. The boolean is then wrapped for the
          // caller, and a failure goes to the completion source.
          taskCompletionSource.setResult(UnsentReportsResult(Tasks.await(task)))
        } catch (e: Exception) {
          taskCompletionSource.setException(e)
        }
      }
      27 -> {
        val taskCompletionSource = obj2 as TaskCompletionSource<Any?>
        val crashlyticsFlushTask = obj as CrashlyticsFlushTask
        try {
          // The task completes with null only after the flush returns, so a caller awaiting it
          // knows the flush has finished.
          crashlyticsFlushTask.flush()
          taskCompletionSource.setResult(null)
        } catch (e: Exception) {
          taskCompletionSource.setException(e)
        }
      }
      28 -> {
        val taskCompletionSource = obj2 as TaskCompletionSource<Any?>
        val firestorePlugin = obj as FirestorePlugin
        try {
          synchronized(FirestorePlugin.instanceCache) {
            // iterate over a copy, entries are removed inside the loop
            for (firestore in ArrayList(FirestorePlugin.instanceCache.keys)) {
              // Instances are waited on one at a time, and each is removed from the cache only
              // after its wait succeeds. The cache lock is taken again for the removal, which is
              // allowed because JVM monitors are reentrant.
              Tasks.await(firestore.i())
              synchronized(FirestorePlugin.instanceCache) {
                if (FirestorePlugin.instanceCache[firestore] != null) {
                  FirestorePlugin.instanceCache.remove(firestore)
                }
              }
            }
          }
          // Plugin state is cleared only after every cached instance has been processed. An
          // exception part way through skips this and fails the task.
          firestorePlugin.clearState()
          taskCompletionSource.setResult(null)
        } catch (e: Exception) {
          taskCompletionSource.setException(e)
        }
      }
      else -> {
        // Every type code that no branch above handles falls through to here, so such codes must
        // carry an emitter and a HashMap. The map is sent before the emitter is finished.
        val emitter = obj as StreamHandler.EventEmitter
        emitter.send(obj2 as HashMap<*, *>)
        emitter.finish()
      }
    }
  }
}
