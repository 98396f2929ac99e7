/*
 * Packs one deferred action into a Runnable: the constructor stores an integer kind and two
 * untyped values, and run() picks a branch by kind, casts target and argument to the types that
 * branch expects and acts on them. The branches cover listener registration, local and remote
 * store updates, stream header logging and stream close, network callback removal, executor permit
 * and timestamp handling, capture-result bookkeeping, use-case state, camera list refresh and
 * surface cleanup. No state is shared between branches, and each one changes only the objects it
 * was handed. A target or argument of the wrong type for its kind fails with a ClassCastException
 * at the cast.
 */
package app.camera

import cameracore.CameraIdentifier
import cameracore.CameraListException
import cameracore.SurfaceProcessor
import session.ErrorListener
import session.OnlineStateTracker
import session.SessionConfig
import session.SessionError
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.net.ConnectivityManager
import android.util.Log
import android.view.Surface
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.protobuf.ByteString
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Callable
import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import rpc.AsciiHeaderKey
import rpc.CallStatus
import rpc.HeaderSet
import app.bridge.CaptureResultDispatcher
import local.LocalStore
import events.StoreEvent
import streaming.StreamCallback
import remote.HeaderFilter
import remote.Reachability
import remote.RemoteStore
import remote.StreamState
import util.LimitedExecutor
import util.Logger
import util.PermitExecutor
import util.TimestampedExecutor
import network.NetworkMonitor
import callbacks.ReachabilityCallback
import receivers.ConnectivityReceiver
import capture.CameraController
import capture.CaptureCheck
import compat.CameraAccessExceptionCompat
import support.CameraPresenceSource
import listing.CameraListCallback
import imaging.ImageWriterHolder
import relay.EventForwarder

/**
 * kind selects the branch in run(), and any value not listed falls through to the same forwarding
 * as 21; target is the object acted on and argument its input, and null is accepted only where a
 * branch casts to a nullable type.
 */
class DispatchTask(val kind: Int, val target: Any?, val argument: Any?) : Runnable {

    override fun run() {
        when (kind) {
            0,
            -> {
                // The callback is added to the group before it is invoked, so it is already
                // registered when its first onEvent call arrives with two nulls.
                val group = (target as ListenerRegistry).listenerGroup
                val callback = argument as EventCallback
                group.listeners.add(callback)
                callback.onEvent(
                    null,
                    null,
                )
            }
            1,
            -> {
                val store = target as LocalStore
                val handler = store.eventHandler
                // The cast is nullable, so a null event is handed to the handler unchanged.
                handler.handle(argument as StoreEvent?)
            }
            2,
            -> {
                val store = target as LocalStore
                val tokenStore = store.tokenStore
                // A null ByteString is passed through to the token store as is.
                tokenStore.update(argument as ByteString?)
            }
            3,
            -> {
                // Both values are cast to nullable types, so null reaches the call unchanged.
                ExternalEmbedder.a(target as InputStream?, argument as OutputStream?)
            }
            4,
            -> {
                ExternalParser.b(target as Process?, argument as InputStream?)
            }
            5,
            -> {
                AsyncProcessor.a(target as AsyncProcessor?, argument as TotalCounter?)
            }
            6,
            -> {
                run {
                    val target = target as StreamCallback
                    // The whole header scan is skipped unless debug logging is enabled.
                    if (Logger.isDebugEnabled()) {
                        val headers = HashMap<String, String?>()
                        val metadata = argument as HeaderSet
                        // With zero headers, a shared empty set is used and nothing is allocated;
                        // otherwise each name is decoded from its bytes with high byte 0, so every
                        // byte becomes one char.
                        val keys: Set<String> = if (metadata.count == 0) {
                            Collections.emptySet()
                        } else {
                            val names = HashSet<String>(metadata.count)
                            for (index in 0 until metadata.count) {
                                names.add(java.lang.String(metadata.nameAt(index), 0).toString())
                            }
                            Collections.unmodifiableSet(names)
                        }
                        for (key in keys) {
                            // Names are lowercased with Locale.ENGLISH for the filter check so the
                            // match does not depend on the device locale, while the map keeps the
                            // original spelling; a header Content-Type is kept only if
                            // LOGGED_HEADERS holds "content-type".
                            if (HeaderFilter.LOGGED_HEADERS.contains(key.lowercase(Locale.ENGLISH))) {
                                headers[key] = metadata.get(AsciiHeaderKey(key, HeaderSet.ASCII_MARSHALLER)) as String?
                            }
                        }
                        // Nothing is logged when no header passed the filter.
                        if (headers.isNotEmpty()) {
                            val stream = target.stream
                            // The identity hash in hex tells apart different stream instances of
                            // the same class in the log.
                            Logger.debug(stream.javaClass.simpleName, "(%x) Stream received headers: %s", System.identityHashCode(stream), headers)
                        }
                    }
                }
            }
            7,
            -> {
                run {
                    val target = target as StreamCallback
                    val status = argument as CallStatus
                    // An OK status is logged at debug level and any other status at warn level,
                    // with the status text.
                    val isOk = status.isOk()
                    val stream = target.stream
                    if (isOk) {
                        Logger.debug(stream.javaClass.simpleName, "(%x) Stream closed.", System.identityHashCode(stream))
                    } else {
                        Logger.warn(stream.javaClass.simpleName, "(%x) Stream closed with status: %s.", System.identityHashCode(stream), status)
                    }
                    org.slf4j.helpers.j_2.s(
                        "Can't handle server close on non-started stream!",
                        stream.isStarted(),
                    )
                    // The stream is closed in the Error state even for an OK status, and the
                    // status is passed along.
                    stream.close(StreamState.Error, status)
                }
            }
            // Android matches network callbacks by instance, so argument must be the same object
            // given at registration, or the platform throws IllegalArgumentException.
            8,
            -> {
                ((target as NetworkMonitor).connectivityManager as ConnectivityManager).unregisterNetworkCallback(argument as ReachabilityCallback)
            }
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered on this context.
            9,
            -> {
                (target as NetworkMonitor).context.unregisterReceiver(argument as ConnectivityReceiver)
            }
            10,
            -> {
                val remoteStore = target as RemoteStore
                val reachability = argument as Reachability
                val tracker: OnlineStateTracker = remoteStore.onlineStateTracker
                // The restart runs only while networkReady is true, and not when the report agrees
                // with the tracker: REACHABLE while ONLINE and UNREACHABLE while OFFLINE are
                // skipped. For example, REACHABLE while the tracker is OFFLINE restarts.
                if ((reachability != Reachability.REACHABLE || tracker.current != OnlineState.ONLINE) &&
                    (reachability != Reachability.UNREACHABLE || tracker.current != OnlineState.OFFLINE) &&
                    remoteStore.networkReady
                ) {
                    Logger.debug("RemoteStore", "Restarting streams for network reachability change.")
                    // networkReady goes false first, so until it is set true again any later
                    // reachability task skips this block.
                    remoteStore.networkReady = false
                    remoteStore.stopStreams()
                    // The online state is UNKNOWN between stop and start, and both backoffs are
                    // reset before startStreams so the reset applies to the new start.
                    tracker.setState(OnlineState.UNKNOWN)
                    remoteStore.writeStream.resetBackoff()
                    remoteStore.watchStream.resetBackoff()
                    remoteStore.startStreams()
                }
            }
            11,
            -> {
                val tcs = target as TaskCompletionSource<Any?>
                val callable = argument as Callable<Any?>
                // The callable's result or exception completes the task source, and on failure the
                // exception is also rethrown wrapped, so the thread running this task sees it.
                try {
                    tcs.setResult(callable.call())
                } catch (e: Exception) {
                    tcs.setException(e)
                    throw RuntimeException(e)
                }
            }
            12,
            -> {
                val executor = target as PermitExecutor
                // The permit is released in finally, once per run, also when the runnable throws.
                try {
                    (argument as Runnable).run()
                } finally {
                    executor.permits.release()
                }
            }
            13,
            -> {
                val executor = target as TimestampedExecutor
                // The time is taken before the runnable starts, so lastRunMillis holds the start
                // time in epoch milliseconds, not the end time.
                executor.lastRunMillis = Date().time
                (argument as Runnable).run()
            }
            14,
            -> {
                // As in kind 12, one permit goes back per run whether or not the runnable throws.
                val executor = target as LimitedExecutor
                try {
                    (argument as Runnable).run()
                } finally {
                    executor.permits.release()
                }
            }
            15,
            -> {
                val dispatcher = target as CaptureResultDispatcher
                val pending = dispatcher.pendingChecks
                val captureResult = argument as TotalCaptureResult
                // Matches are gathered in a separate set and removed after the loop, not while
                // pending is being iterated.
                val completed = HashSet<CaptureCheck>()
                for (check in pending) {
                    if (check.matches(captureResult)) {
                        completed.add(check)
                    }
                }
                // removeAll is skipped when no check matched.
                if (completed.isNotEmpty()) {
                    pending.removeAll(completed)
                }
            }
            16,
            -> {
                val controller = target as CameraController
                val useCaseName = argument as String
                // The entry is dropped only when it is neither active nor attached; for example,
                // an entry still attached stays with active false. updateSession runs even when
                // the name was not in the map.
                controller.debugLog("Use case $useCaseName INACTIVE", null)
                val usesMap = controller.useCaseRegistry.attachments
                if (usesMap.containsKey(useCaseName)) {
                    val useState = usesMap[useCaseName]!!
                    useState.active = false
                    if (!useState.attached) {
                        usesMap.remove(useCaseName)
                    }
                }
                controller.updateSession()
            }
            17,
            -> {
                val controller = target as ErrorListener
                // The reason is always SESSION_ERROR_SURFACE_NEEDS_RESET, whatever the config,
                // which may be null.
                val reason = SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET
                controller.onError(argument as SessionConfig?, reason)
            }
            18,
            -> {
                // The Surface is released before the SurfaceTexture it was made from.
                val surface = (target as Surface)
                surface.release()
                val texture = (argument as SurfaceTexture)
                texture.release()
            }
            19,
            -> {
                run {
                    val presenceSource = target as CameraPresenceSource
                    val onCamerasUpdatedListener = argument as CameraListCallback
                    try {
                        // Each system camera id becomes one CameraIdentifier holding a one-element
                        // list with that id and null; ids "0" and "1" give two identifiers.
                        val camera2CameraIdArray = presenceSource.cameraManager.getCameraIdList()
                        val refreshedCameraList = ArrayList<CameraIdentifier>(camera2CameraIdArray.size)
                        for (camera2CameraId in camera2CameraIdArray) {
                            refreshedCameraList.add(
                                CameraIdentifier(
                                    arrayListOf(
                                        camera2CameraId,
                                    ),
                                    null,
                                ),
                            )
                        }

                        Log.d(
                            "Camera2PresenceSrc",
                            "[FetchData] Refreshed camera list: ${refreshedCameraList.joinToString()}",
                        )
                        // The source publishes before the listener is told, and a failure
                        // publishes a null list with the error, so both see the same outcome.
                        presenceSource.publish(refreshedCameraList, null)
                        onCamerasUpdatedListener.onSuccess(refreshedCameraList)
                    } catch (e: CameraAccessExceptionCompat) {
                        Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e)
                        val error = CameraListException(
                            e,
                        )
                        presenceSource.publish(null, error)
                        onCamerasUpdatedListener.onError(error)
                    }
                }
            }
            // The processor is shut down first, then the holder is marked inactive, then its
            // writer is closed if one exists.
            20,
            -> {
                (target as SurfaceProcessor).shutdown()
                val holder = argument as ImageWriterHolder
                holder.active.set(false)
                holder.writer?.close()
            }
            // Kind 21 and every unlisted kind send argument, which may be null, to the forwarder's
            // sink.
            21,
            -> {
                (target as EventForwarder).sink.send(argument)
            }
            else -> {
                (target as EventForwarder).sink.send(argument)
            }
        }
    }
}
