/*
 * Robolectric tests for DispatchTask, which takes a kind number, a target and an argument and,
 * when run, performs the one action that kind selects on the target. Each test builds a real or
 * recording target and runs one or more kinds through the run helper. It then checks the target's
 * state, its callbacks or the log. Logger.debugEnabled is a global switch that some tests turn on,
 * so it is reset after every test; logs are read per tag through ShadowLog.
 */
package app.camera

import android.content.Context
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.util.Log
import android.view.Surface
import app.bridge.CaptureResultDispatcher
import callbacks.ReachabilityCallback
import cameracore.CameraIdentifier
import cameracore.CameraListException
import cameracore.SurfaceProcessor
import capture.CameraController
import capture.CaptureCheck
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.protobuf.ByteString
import compat.CameraAccessExceptionCompat
import compat.CameraManagerCompat
import events.StoreEvent
import imaging.ImageWriterHolder
import listing.CameraListCallback
import local.LocalStore
import network.NetworkMonitor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import receivers.ConnectivityReceiver
import relay.EventForwarder
import remote.Reachability
import remote.RemoteStore
import remote.RemoteStream
import remote.StreamState
import rpc.CallStatus
import rpc.HeaderSet
import session.ErrorListener
import session.SessionConfig
import session.SessionError
import session.UseCaseAttachState
import streaming.StreamCallback
import util.LimitedExecutor
import util.Logger
import util.PermitExecutor
import util.TimestampedExecutor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh task for every step, so no state is carried between runs except in the target
     * and the argument.
     */
    private fun run(kind: Int, target: Any?, argument: Any?) = DispatchTask(kind, target, argument).run()

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    /**
     * Without this reset, a test that enables debug logging would change what later tests see in
     * the log.
     */
    @After
    fun resetLogger() {
        Logger.debugEnabled = false
    }

    @Test
    fun registersTheCallbackOnceAndCallsIt() {
        val registry = ListenerRegistry()
        var calls = 0
        val callback = object : EventCallback {
            override fun onEvent(a: Any?, b: Any?) {
                assertNull(a)
                assertNull(b)
                calls++
            }
        }
        // Running kind 0 twice with the same callback leaves one entry in the listener set but
        // calls the callback twice, each time with null for both arguments.
        run(0, registry, callback)
        run(0, registry, callback)
        assertEquals(setOf(callback), registry.listenerGroup.listeners)
        assertEquals(2, calls)
    }

    @Test
    fun localStoreTakesEventsAndTokens() {
        val store = LocalStore()
        val event = StoreEvent()
        // Kind 1 passes the event to the store's event handler; kind 2 stores the token instance
        // as the resume token.
        run(1, store, event)
        assertEquals(listOf(event), store.eventHandler.events)
        val token = ByteString.copyFrom(byteArrayOf(1, 2))
        run(2, store, token)
        assertSame(token, store.tokenStore.resumeToken)
    }

    @Test
    fun tikaStandInsDoTheWork() {
        val out = ByteArrayOutputStream()
        // Kind 3 copies the whole input stream into the output stream.
        run(3, ByteArrayInputStream("copied".toByteArray()), out)
        assertEquals("copied", out.toString())

        // cat echoes its stdin to stdout, and readBytes below returns only once cat exits. That
        // requires kind 4 to write the argument and then close the process's input.
        val process = ProcessBuilder("cat").start()
        run(4, process, ByteArrayInputStream("fed".toByteArray()))
        assertEquals("fed", process.inputStream.readBytes().decodeToString())
        process.waitFor()

        var started = 0
        // Kind 5 ignores the null target and calls startTotalCount exactly once.
        run(5, null, object : TotalCounter {
            override fun startTotalCount() {
                started++
            }
        })
        assertEquals(1, started)
    }

    @Test
    fun logsOnlyTheListedHeaders() {
        val callback = StreamCallback(RemoteStream())
        val headers = HeaderSet("Date" to "today", "x-secret" to "hidden")
        // With debug logging off nothing is logged, even for headers that would be shown.
        run(6, callback, headers)
        assertTrue(logs("RemoteStream").isEmpty())
        Logger.debugEnabled = true
        // With logging on, a set holding only headers outside the allowed list logs nothing at
        // all.
        run(6, callback, HeaderSet("x-secret" to "hidden"))
        assertTrue(logs("RemoteStream").isEmpty())
        run(6, callback, headers)
        val (type, message) = logs("RemoteStream").single()
        assertEquals(Log.DEBUG, type)
        // Only Date is printed; x-secret is left out of the message.
        assertTrue(message, message.endsWith("Stream received headers: {Date=today}"))
    }

    @Test
    fun serverCloseClosesTheStartedStream() {
        Logger.debugEnabled = true
        val stream = RemoteStream()
        // The stream must be started first; a close on a stream that never started throws, as the
        // end of the test checks.
        stream.start()
        // A status of 0 moves the stream to the Error state and logs at debug level.
        run(7, StreamCallback(stream), CallStatus(0))
        assertEquals(StreamState.Error, stream.state)
        assertEquals(Log.DEBUG, logs("RemoteStream").last().first)
        stream.start()
        val failure = CallStatus(14, "unavailable")
        // A non-zero status is stored as the close status and logged as a warning.
        run(7, StreamCallback(stream), failure)
        assertSame(failure, stream.closeStatus)
        assertEquals(Log.WARN, logs("RemoteStream").last().first)

        val error = assertThrows(IllegalStateException::class.java) { run(7, StreamCallback(RemoteStream()), CallStatus(0)) }
        assertEquals("Can't handle server close on non-started stream!", error.message)
    }

    @Test
    fun unregistersTheNetworkCallbackAndTheReceiver() {
        val monitor = NetworkMonitor(context)
        val callback = ReachabilityCallback()
        // NetworkMonitor obtains its own ConnectivityManager, which the shadow lets the test
        // inspect.
        val manager = monitor.connectivityManager!!
        manager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        // Kind 8 unregisters the network callback; kind 9 below unregisters the broadcast
        // receiver.
        run(8, monitor, callback)
        assertFalse(shadowOf(manager).networkCallbacks.contains(callback))

        val receiver = ConnectivityReceiver()
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        run(9, monitor, receiver)
        assertFalse(shadowOf(context as android.app.Application).registeredReceivers.any { it.broadcastReceiver === receiver })
    }

    @Test
    fun reachabilityChangeRestartsStreamsOnlyOnDisagreement() {
        val store = RemoteStore()
        // ONLINE and REACHABLE agree, so networkReady stays true and nothing restarts.
        store.onlineStateTracker.setState(OnlineState.ONLINE)
        store.networkReady = true
        run(10, store, Reachability.REACHABLE)
        assertTrue(store.networkReady)

        // Both streams are started and then closed with an error, so a restart shows up in the
        // asserts below.
        store.writeStream.start()
        store.writeStream.close(StreamState.Error, CallStatus(14))
        store.watchStream.start()
        store.watchStream.close(StreamState.Error, CallStatus(14))
        // UNREACHABLE disagrees with ONLINE, so networkReady turns false and the online state
        // becomes UNKNOWN. Both streams are started again with their backoff reset to 0.
        run(10, store, Reachability.UNREACHABLE)
        assertFalse(store.networkReady)
        assertEquals(OnlineState.UNKNOWN, store.onlineStateTracker.current)
        for (stream in listOf(store.writeStream, store.watchStream)) {
            assertEquals(0L, stream.backoffMillis)
            assertTrue(stream.isStarted())
        }

        // A stopped write stream stays stopped when reachability flips back.
        store.writeStream.stop()
        run(10, store, Reachability.REACHABLE)
        assertFalse(store.writeStream.isStarted())
    }

    @Test
    fun completesTheTaskWithTheCallable() {
        val done = TaskCompletionSource<Any?>()
        // Kind 11 completes the task with the callable's value.
        run(11, done, Callable { "value" })
        assertEquals("value", done.task.result)

        val failed = TaskCompletionSource<Any?>()
        val cause = IllegalStateException("boom")
        // A throwing callable fails the task with that exception, and run also rethrows it wrapped
        // in a RuntimeException.
        val thrown = assertThrows(RuntimeException::class.java) { run(11, failed, Callable { throw cause }) }
        assertSame(cause, thrown.cause)
        assertSame(cause, failed.task.exception)
    }

    @Test
    fun executorsRunTheTask() {
        var ran = 0
        // PermitExecutor starts with 0 permits and has 1 after one run, while LimitedExecutor(1)
        // goes to 2. The same one-permit rise happens when the runnable throws, giving 2 and 3.
        val permits = PermitExecutor(0)
        run(12, permits, Runnable { ran++ })
        assertEquals(1, permits.permits.availablePermits())
        val limited = LimitedExecutor(1)
        run(14, limited, Runnable { ran++ })
        assertEquals(2, limited.permits.availablePermits())
        assertThrows(IllegalStateException::class.java) { run(12, permits, Runnable { throw IllegalStateException() }) }
        assertEquals(2, permits.permits.availablePermits())
        assertThrows(IllegalStateException::class.java) { run(14, limited, Runnable { throw IllegalStateException() }) }
        assertEquals(3, limited.permits.availablePermits())

        val timed = TimestampedExecutor()
        val before = System.currentTimeMillis()
        // The check inside the runnable shows lastRunMillis is set before the runnable starts; ran
        // reaches 3 across the three runs that do not throw.
        run(13, timed, Runnable { ran++; assertTrue(timed.lastRunMillis >= before) })
        assertEquals(3, ran)
    }

    @Test
    fun removesMatchingChecks() {
        val dispatcher = CaptureResultDispatcher()
        val result = TotalCaptureResultBuilder.newBuilder().build()
        val match = object : CaptureCheck {
            override fun matches(result: android.hardware.camera2.TotalCaptureResult) = true
        }
        val other = object : CaptureCheck {
            override fun matches(result: android.hardware.camera2.TotalCaptureResult) = false
        }
        // Only checks that match the result are removed; a check that does not match stays
        // pending.
        dispatcher.pendingChecks.addAll(listOf(match, other))
        run(15, dispatcher, result)
        assertEquals(setOf(other), dispatcher.pendingChecks)
    }

    @Test
    fun inactiveUseCaseLeavesTheSession() {
        val controller = CameraController()
        val uses = controller.useCaseRegistry.attachments
        uses["preview"] = UseCaseAttachState(true, true)
        uses["capture"] = UseCaseAttachState(true, true)
        uses["gone"] = UseCaseAttachState(false, true)
        // capture is marked inactive but keeps its entry, while gone, whose first flag was already
        // false, is removed outright; the session then lists only preview.
        run(16, controller, "capture")
        run(16, controller, "gone")
        assertFalse(uses["capture"]!!.active)
        assertFalse(uses.containsKey("gone"))
        assertEquals(listOf("preview"), controller.session!!.useCases)
    }

    @Test
    fun reportsSurfaceReset() {
        val config = SessionConfig(listOf("preview"))
        val seen = ArrayList<Pair<SessionConfig?, SessionError>>()
        run(17, object : ErrorListener {
            override fun onError(sessionConfig: SessionConfig?, error: SessionError) {
                seen.add(sessionConfig to error)
            }
        }, config)
        // Kind 17 reports the config to the listener with SESSION_ERROR_SURFACE_NEEDS_RESET.
        assertEquals(listOf(config to SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET), seen)
    }

    @Test
    fun releasesSurfaceAndTexture() {
        val texture = SurfaceTexture(0)
        val surface = Surface(texture)
        // Kind 18 releases the surface, which leaves it invalid.
        run(18, surface, texture)
        assertFalse(surface.isValid)
    }

    private class ListCallback : CameraListCallback {
        var cameras: List<CameraIdentifier>? = null
        var error: CameraListException? = null
        override fun onSuccess(cameras: List<CameraIdentifier>) {
            this.cameras = cameras
        }
        override fun onError(error: CameraListException) {
            this.error = error
        }
    }

    @Test
    fun refreshesTheCameraList() {
        val manager = context.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val source = support.CameraPresenceSource(CameraManagerCompat(manager))
        val callback = ListCallback()
        run(19, source, callback)
        // One camera with id 0 gives one identifier holding that id and null, and the source keeps
        // the same list.
        assertEquals(listOf(CameraIdentifier(listOf("0"), null)), callback.cameras)
        assertEquals(callback.cameras, source.cameras)

        val failure = CameraAccessExceptionCompat(android.hardware.camera2.CameraAccessException(2))
        // getCameraIdList throws, so the callback gets a CameraListException whose cause is that
        // failure; the source keeps the same error and no camera list.
        val failing = support.CameraPresenceSource(object : CameraManagerCompat(manager) {
            override fun getCameraIdList(): Array<String> = throw failure
        })
        run(19, failing, callback)
        assertSame(failure, callback.error!!.cause)
        assertSame(callback.error, failing.error)
        assertNull(failing.cameras)
    }

    @Test
    fun shutsDownTheProcessor() {
        val processor = SurfaceProcessor()
        val holder = ImageWriterHolder(null)
        // With no writer in the holder, the processor is still shut down and the holder marked
        // inactive.
        run(20, processor, holder)
        assertTrue(processor.isShutdown)
        assertFalse(holder.active.get())
        val writer = android.media.ImageWriter.newInstance(android.media.ImageReader.newInstance(4, 2, 1, 1).surface, 1)
        // mIsWriterValid is a private ImageWriter field read through reflection: it is true for a
        // new writer and false once kind 20 has closed it.
        assertTrue(ReflectionHelpers.getField<Boolean>(writer, "mIsWriterValid"))
        run(20, SurfaceProcessor(), ImageWriterHolder(writer))
        assertFalse(ReflectionHelpers.getField<Boolean>(writer, "mIsWriterValid"))
    }

    @Test
    fun forwardsToTheSink() {
        val forwarder = EventForwarder()
        // An unlisted kind such as 99 forwards like 21, so both values reach the sink in order.
        run(21, forwarder, "a")
        run(99, forwarder, "b")
        assertEquals(listOf("a", "b"), forwarder.sink.sent)
    }
}
