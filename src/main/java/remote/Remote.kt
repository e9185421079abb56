/*
 * Tracks remote stream and online state. A Stream moves between Initial, Backoff, Open and Error,
 * and delays its next open on the main looper by a backoff that doubles after each Error close.
 * RemoteStore starts and stops its watch and write streams together and records listened targets
 * by id.
 */
package remote

import android.os.Handler
import android.os.Looper
import core.OnlineState
import core.TargetData
import firestoreutil.FirestoreLogger
import rpc.GrpcStatus
import rpc.Headers

enum class StreamState { Initial, Backoff, Open, Error }

open class Stream {
  var state = StreamState.Initial
  /** The delay before the next start opens; each Error close makes it longer. */
  var backoffMs = 0L
  private val handler = Handler(Looper.getMainLooper())

  /**
   * A stream waiting out its backoff already counts as started.
   */
  fun isStarted() = state == StreamState.Backoff || state == StreamState.Open

  fun start() {
    // With no backoff the stream opens at once; otherwise it waits in Backoff until a main-looper
    // message opens it after backoffMs.
    if (backoffMs == 0L) {
      state = StreamState.Open
      return
    }
    state = StreamState.Backoff
    handler.postDelayed({ state = StreamState.Open }, backoffMs)
  }

  fun stop() {
    // Drops a pending open, so a stopped stream cannot turn Open later; the backoff is kept for
    // the next start.
    handler.removeCallbacksAndMessages(null)
    state = StreamState.Initial
  }

  fun close(finalState: StreamState, status: GrpcStatus) {
    handler.removeCallbacksAndMessages(null)
    // Successive Error closes give 1000, then 2000, then 4000 ms; any other final state leaves the
    // backoff as it is.
    if (finalState == StreamState.Error) backoffMs = if (backoffMs == 0L) 1000 else backoffMs * 2
    state = finalState
  }

  fun inhibitBackoff() {
    // The next start then opens at once.
    backoffMs = 0
  }
}

class WatchStream : Stream() {
  class StreamObserver(val stream: WatchStream)
}

class WriteStream : Stream()

class WriteStreamHandler(val stream: WriteStream) {
  /**
   * Logs at debug level with the stream's class name as the tag, e.g. "WriteStream", and the
   * stream's identity hash in hex.
   */
  fun handleHeaders(headers: Headers) = FirestoreLogger.log(1, stream.javaClass.simpleName,
      "(%x) Received headers: %s", System.identityHashCode(stream), headers.map)
}

class OnlineStateTracker {
  var state = OnlineState.UNKNOWN

  fun updateState(newState: OnlineState) {
    state = newState
  }
}

class RemoteStore(val watchStream: WatchStream, val writeStream: WriteStream) {
  /**
   * Set by enableNetwork; disableNetworkInternal stops the streams but leaves this flag as it is.
   */
  var networkEnabled = false
  val onlineStateTracker = OnlineStateTracker()
  val listenTargets = HashMap<Int, TargetData>()

  fun enableNetwork() {
    networkEnabled = true
    watchStream.start()
    writeStream.start()
  }

  fun disableNetworkInternal() {
    watchStream.stop()
    writeStream.stop()
  }

  fun listen(targetData: TargetData) {
    // Keyed by target id, so listening again to the same target overwrites its one entry.
    listenTargets[targetData.targetId] = targetData
  }
}
