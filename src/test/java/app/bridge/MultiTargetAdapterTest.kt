/*
 * Robolectric tests that build a MultiTargetAdapter around one kind of target per test and check
 * that its calls reach that target. The targets cover image readers and planes, fingerprint
 * authentication, waiters, window layout listeners, flows, overlay options, binder requests,
 * profile install results, fragment activity results, menus, camera preview options and quirk
 * lookup. The target goes into the constructor, usually with an integer, and results are read back
 * through the adapter's own getters or the target's fields. Small local classes record what the
 * adapter calls on them, so the asserts can compare exact values.
 */
package app.bridge

import android.app.Activity
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.fingerprint.FingerprintManager
import android.media.Image
import android.media.ImageReader
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.view.Menu
import android.view.Window
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk
import androidx.profileinstaller.ProfileInstallReceiver
import callbacks.PendingCallback
import camerabase.ConnectionState
import camerabase.ImageAvailableListener
import camerabase.OutputConfig
import camerabase.PreviewOptions
import camerabase.ResultValue
import camerabase.StateFragment
import camerabase.TagCollection
import camerabase.UseConfig
import clientcalls.ServiceClient
import clientcalls.ServiceStub
import com.android.internal.view.menu.MenuPresenter
import com.google.android.gms.common.internal.w_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.it_nomads.fluttersecurestorage.ciphers.d_2
import collectors.MappingCollector
import flows.ValueCollector
import flows.ValueFlow
import fragments.FragmentRegistry
import fragments.LaunchedFragmentRecord
import imaging.CompositeSource
import imaging.ImageReaderSurface
import imaging.PreviewUseCase
import imaging.SizedImageFrame
import internals.TargetOptions
import layoutinfo.LayoutCallback
import menus.AuthCallback
import menus.MenuModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLog
import overlays.OverlayOptions
import quirks.QuirkRegistry
import remotecalls.RemoteApi
import remotecalls.RemoteClient
import remotecalls.RemoteStub
import remotecalls.RequestData
import waiting.ValueHolder
import windows.WindowDelegate
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.security.Signature
import java.util.function.Consumer
import javax.crypto.Cipher
import javax.crypto.Mac
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class MultiTargetAdapterTest {
    /**
     * The Robolectric application is the context for the fingerprint adapter and the source of its
     * FingerprintManager shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun imageReaderPassesThroughAndWrapsFrames() {
        // A 4x2 RGBA_8888 reader holding at most two images gives distinct width, height and
        // format values for the pass-through checks.
        val reader = ImageReader.newInstance(4, 2, PixelFormat.RGBA_8888, 2)
        val adapter = MultiTargetAdapter(CompositeSource(reader), 0)
        assertEquals(4, adapter.getWidth())
        assertEquals(2, adapter.getHeight())
        assertEquals(PixelFormat.RGBA_8888, adapter.getFormat())
        assertSame(reader.surface, adapter.getSurface())
        assertNull(MultiTargetAdapter.wrapImage(null))
        var told: ImageReaderSurface? = null
        // Runnable::run as the executor runs the callback on the dispatching thread, so the
        // listener has run once the main looper is idle.
        adapter.setImageListener(object : ImageAvailableListener {
            override fun onImageAvailable(reader: ImageReaderSurface) {
                told = reader
            }
        }, Runnable::run)
        // Locking and posting a canvas queues one frame on the reader's surface, and that frame
        // triggers the listener.
        reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        shadowOf(Looper.getMainLooper()).idle()
        // The listener receives the adapter itself, not the raw ImageReader.
        assertSame(adapter, told)

        val frame = adapter.acquireLatestImage() as SizedImageFrame
        assertEquals(4, frame.width)
        assertEquals(2, frame.height)
        // The frame's info carries the underlying image's timestamp and the shared empty tag
        // collection.
        assertEquals(frame.image.timestamp, frame.imageInfo().timestamp())
        assertSame(TagCollection.EMPTY, frame.imageInfo().data.tags)
        // getTimestamp exposes the held image's timestamp truncated to Int.
        assertEquals(frame.image.timestamp.toInt(), adapter.getTimestamp())


        adapter.releaseImage()
        // Releasing the image drops it, so the timestamp reads as 0 afterwards.
        assertEquals(0, adapter.getTimestamp())
        // Only one frame was posted and it has already been taken, so no further image is
        // available.
        assertNull(adapter.acquireNextImage())
        adapter.close()
    }

    @Test
    fun planeDataPassesThrough() {
        val buffer = ByteBuffer.allocate(8)
        // The plane returns fixed values so each getter can be checked for passing them through,
        // with the buffer as the same instance.
        val planeData = MultiTargetAdapter(object : Image.Plane() {
            override fun getRowStride() = 16
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        }, 0)
        assertEquals(16, planeData.getRowStride())
        assertEquals(4, planeData.getPixelStride())
        assertSame(buffer, planeData.getBuffer())
    }

    /**
     * Keeps only the crypto object of a successful authentication; errors and failures are
     * ignored.
     */
    private class Auth : AuthCallback {
        var crypto: FingerprintManager.CryptoObject? = null
        override fun onAuthenticationError(errorCode: Int, message: CharSequence?) {}
        override fun onAuthenticationSucceeded(crypto: FingerprintManager.CryptoObject?) {
            this.crypto = crypto
        }
        override fun onAuthenticationFailed() {}
    }

    @Test
    fun fingerprintPrefersCipherThenSignatureThenMac() {
        // The holder is already marked canceled, so the adapter must cancel the signal it creates
        // even when no crypto object is given.
        val canceled = CancellationHolder().apply { canceled = true }
        MultiTargetAdapter(app, 0).authenticateFingerprint(null, canceled, Auth())
        assertTrue(canceled.signal!!.isCanceled)

        shadowOf(app.packageManager).setSystemFeature("android.hardware.fingerprint", true)
        val manager = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val signature = Signature.getInstance("SHA256withRSA")
        val mac = Mac.getInstance("HmacSHA256")
        // Starts an authentication with a fresh holder, lets the shadow report success and returns
        // the crypto object that reached the callback.
        fun authenticate(crypto: d_2?): FingerprintManager.CryptoObject? {
            val auth = Auth()
            MultiTargetAdapter(app, 0).authenticateFingerprint(crypto, CancellationHolder(), auth)
            manager.authenticationSucceeds()
            return auth.crypto
        }
        // When the cipher is present it wins; without the cipher the signature is used, and with
        // only the MAC the MAC is used. A null argument gives no crypto object at all.
        assertSame(cipher, authenticate(d_2(cipher, signature, mac))!!.cipher)
        assertSame(signature, authenticate(d_2(null, signature, mac))!!.signature)
        assertSame(mac, authenticate(d_2(null, null, mac))!!.mac)
        assertNull(authenticate(null))
    }

    @Test
    fun countWrappedRowsFollowsItsComment() {
        // Fixed cases: (5, 2) gives 2 rows and (3, 0) gives 4, so the second case pins what
        // happens when the second argument is 0.
        assertEquals(2, MultiTargetAdapter.countWrappedRows(5, 2))
        assertEquals(4, MultiTargetAdapter.countWrappedRows(3, 0))
    }

    @Test
    fun resetCallbacksStoresAndTellsEveryWaiter() {
        // pending starts non-null so the test can see resetCallbacks clear it.
        val holder = ValueHolder().apply { pending = Any() }
        val crypto = d_2(null, null, null)
        var told = 0
        repeat(2) {
            holder.waiters.add(object : PendingCallback {
                override fun notifyReady() {
                    // Each waiter checks that the new value is already stored when it is notified,
                    // so storing must come before any notification.
                    assertSame(crypto, holder.value)
                    told++
                }
            })
        }
        MultiTargetAdapter(holder, 0).resetCallbacks(crypto)
        assertEquals(2, told)
        // Both waiters were called once each and are then removed from the list.
        assertTrue(holder.waiters.isEmpty())
        assertNull(holder.pending)
    }

    /**
     * A plain class with no interface: the adapter calls these methods on it, and the consumer
     * list shows what was registered and removed.
     */
    class Component {
        val consumers = ArrayList<Consumer<Any>>()
        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any>) {
            consumers.add(consumer)
        }
        fun removeWindowLayoutInfoListener(consumer: Consumer<Any>) {
            consumers.remove(consumer)
        }
    }

    @Test
    fun windowLayoutValuesReachTheCallback() {
        val component = Component()
        val seen = ArrayList<Any?>()
        // The class loader, the component, String as the value type, an unstarted activity and the
        // callback go in; the returned subscription undoes the registration.
        val subscription = MultiTargetAdapter(javaClass.classLoader, 0).addWindowLayoutListener(
            component, String::class, Robolectric.buildActivity(Activity::class.java).get(),
            object : LayoutCallback {
                override fun onLayoutChanged(info: Any?) {
                    seen.add(info)
                }
            },
        )
        // Exactly one consumer must be registered, and a value fed to it must reach
        // onLayoutChanged unchanged.
        component.consumers.single().accept("folded")
        assertEquals(listOf("folded"), seen)
        subscription.unsubscribe()
        // Unsubscribing removes that same consumer from the component.
        assertTrue(component.consumers.isEmpty())
    }

    @Test
    fun emitWrapsTheCollector() {
        var reached: ValueCollector? = null
        val inner = object : ValueFlow {
            override suspend fun emit(value: ValueCollector) {
                reached = value
            }
        }
        val collector = object : ValueCollector {
            override suspend fun emit(value: Any?) {}
        }
        // Neither emit suspends, so the coroutine finishes inside startCoroutine; getOrThrow in
        // the completion rethrows any failure into the test.
        suspend { MultiTargetAdapter(inner, 0).emit(collector) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        val mapping = reached as MappingCollector
        assertSame(collector, mapping.collector)
        // The inner flow receives a MappingCollector with mode 0 that wraps the given collector,
        // not the collector itself.
        assertEquals(0, mapping.mode)
    }

    @Test
    fun overlaySettings() {
        // The single Int constructor with 25 builds its own OverlayOptions target, which the test
        // reads back through target.
        val adapter = MultiTargetAdapter(25)
        val options = adapter.target as OverlayOptions
        adapter.a(0.5f)
        adapter.c(0.25f)
        adapter.e(false)
        adapter.setVisible(false)
        assertEquals(0.5f, options.opacity)
        assertEquals(0.25f, options.transparency)
        assertFalse(options.enabledFlag)
        assertFalse(options.visible)
        // 1.5 is rejected with IllegalArgumentException, and the earlier 0.25 must stay in place.
        assertThrows(IllegalArgumentException::class.java) { adapter.c(1.5f) }
        assertEquals(0.25f, options.transparency)
    }

    private class Service : Binder() {
        val received = ArrayList<Any?>()
        var callback: IBinder? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The descriptor must match the "service" name given to the stubs below, or
            // enforceInterface throws.
            data.enforceInterface("service")
            // A one-way call carries a presence int, where 1 means a value follows, and then an
            // int. A two-way call carries a callback binder, then a presence int and a string, and
            // needs a no-exception header in the reply.
            if (flags == FLAG_ONEWAY) {
                received.add(if (data.readInt() == 1) data.readInt() else null)
            } else {
                callback = data.readStrongBinder()
                received.add(if (data.readInt() == 1) data.readString() else null)
                reply!!.writeNoException()
            }
            return true
        }
    }

    @Test
    fun acceptSendsTheRequest() {
        val service = Service()
        val oneWay = TaskCompletionSource<Void?>()
        // On the one-way path the adapter sends 7 and completes the task at once, without waiting
        // for an answer.
        MultiTargetAdapter(w_2(7), 12).accept(ServiceClient(ServiceStub(service, "service")), oneWay)
        assertEquals(listOf<Any?>(7), service.received)
        assertTrue(oneWay.task.isSuccessful)

        val withReply = TaskCompletionSource<Void?>()
        MultiTargetAdapter(RemoteApi(), RequestData("request")).accept(RemoteClient(RemoteStub(service, "service")), withReply)
        assertEquals("request", service.received.last())
        // The two-way request has been sent, but the task stays open until the service calls back.
        assertFalse(withReply.task.isComplete)
        // Calling the captured callback binder with an empty parcel completes the task
        // successfully.
        service.callback!!.transact(IBinder.FIRST_CALL_TRANSACTION, Parcel.obtain(), null, 0)
        assertTrue(withReply.task.isSuccessful)
    }

    @Test
    fun installResultIsLoggedAndSet() {
        val receiver = ProfileInstallReceiver()
        // An ordered broadcast's pending result, which setResultCode needs.
        receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0)
        val failure = java.io.IOException("disk")
        // Code 7 with an exception is logged as an error carrying that exception and becomes the
        // broadcast's result code.
        MultiTargetAdapter(receiver, 0).onInstallResult(7, failure)
        assertEquals(7, receiver.resultCode)
        // Code 1 with no exception logs at debug level and replaces the result code.
        MultiTargetAdapter(receiver, 0).onInstallResult(1, null)
        MultiTargetAdapter(receiver, 0).logCompressedProfile()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Each call writes exactly one line under ProfileInstaller, in call order: 7 maps to
        // RESULT_IO_EXCEPTION and 1 to RESULT_INSTALL_SUCCESS.
        assertEquals(listOf(Log.ERROR, Log.DEBUG, Log.DEBUG), logs.map { it.type })
        assertEquals(listOf("RESULT_IO_EXCEPTION", "RESULT_INSTALL_SUCCESS", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertSame(failure, logs[0].throwable)
        assertEquals(1, receiver.resultCode)
    }

    /**
     * Records the arguments of the one result delivered to it.
     */
    class ResultFragment : Fragment() {
        var result: Triple<Int, Int, Intent?>? = null
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            result = Triple(requestCode, resultCode, data)
        }
    }

    @Test
    fun activityResultReachesTheNewestLaunch() {
        val registry = FragmentRegistry()
        val fragment = ResultFragment()
        registry.fragmentStore.fragments["f1"] = fragment
        // Records are added oldest first; the newest, f1 with request code 2, is the one the first
        // result must reach.
        registry.launchedFragments.add(LaunchedFragmentRecord("gone", 1))
        registry.launchedFragments.add(LaunchedFragmentRecord("f1", 2))
        val adapter = MultiTargetAdapter(registry, 0)
        val data = Intent("done")
        adapter.onActivityResult(results.ActivityOutcome(Activity.RESULT_OK, data))
        // The fragment receives its record's request code, the result code and the same Intent.
        assertEquals(Triple(2, Activity.RESULT_OK, data), fragment.result)
        // The second result uses up the remaining record, whose fragment id is unknown to the
        // store, so it is only logged. The third finds no records left and logs that instead.
        adapter.onActivityResult(results.ActivityOutcome(Activity.RESULT_OK, null))
        adapter.onActivityResult(results.ActivityOutcome(Activity.RESULT_OK, null))
        assertEquals(
            listOf("Activity result delivered for unknown Fragment gone", "No Activities were started for result for $adapter"),
            ShadowLog.getLogsForTag("FragmentManager").map { it.msg },
        )
    }

    @Test
    fun menusReachTheWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val window = activity.window
        val opened = ArrayList<Pair<Int, Menu>>()
        // The proxy answers false for boolean methods and null for all others, because a null
        // returned where a primitive boolean is expected would fail on unboxing.
        window.callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            if (method.name == "onMenuOpened") opened.add(args[0] as Int to args[1] as Menu)
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as Window.Callback
        val menu = MenuModel(activity)
        val adapter = MultiTargetAdapter(WindowDelegate(window), 0)
        assertTrue(adapter.openMenu(menu))
        // The menu is opened with feature id 108 and reaches the window callback as the same Menu
        // instance.
        assertEquals(listOf<Pair<Int, Menu>>(108 to menu), opened)

        var closed = false
        // A presenter proxy is how the test sees that dismissMenu closes the menu.
        menu.addMenuPresenter(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MenuPresenter::class.java)) { _, method, _ ->
            if (method.name == "onCloseMenu") closed = true
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as MenuPresenter)
        adapter.dismissMenu(menu, false)
        assertTrue(closed)
    }

    @Test
    fun previewConfigurationRules() {
        // 10 is kept as the kind, while 4 becomes 3.
        assertEquals(10, MultiTargetAdapter(10).kind)
        val adapter = MultiTargetAdapter(4)
        assertEquals(3, adapter.kind)
        // For 4 the adapter builds preview options: capture type PREVIEW, target class
        // PreviewUseCase, output mode 2 and a generated target name.
        val options = adapter.getCameraInfo()!!
        assertEquals(StateFragment.PREVIEW, options.retrieveOption(UseConfig.OPTION_CAPTURE_TYPE, null))
        assertEquals(PreviewUseCase::class.java, options.retrieveOption(TargetOptions.OPTION_TARGET_CLASS, null))
        assertEquals(2, options.retrieveOption(OutputConfig.OPTION_OUTPUT_MODE, null))
        val name = options.retrieveOption(TargetOptions.OPTION_TARGET_NAME, null) as String
        // The generated name is the canonical class name plus a dash and a suffix that differs
        // between adapters.
        assertTrue(name.startsWith(PreviewUseCase::class.java.canonicalName + "-"))
        assertNotEquals(name, MultiTargetAdapter(4).getCameraInfo()!!.retrieveOption(TargetOptions.OPTION_TARGET_NAME, null))
        val snapshot = (adapter.getCameraInfoAdapter() as PreviewOptions).snapshot
        // The snapshot starts with the same options but is a copy, so options inserted later do
        // not appear in it.
        assertEquals(options.options, snapshot.options)
        options.insertOption("later", 1)
        assertFalse(snapshot.options.containsKey("later"))

        val state = ConnectionState.create()
        state.insertOption(OutputConfig.OPTION_OUTPUT_MODE, 1)
        state.insertOption(TargetOptions.OPTION_TARGET_NAME, "mine")
        // Given an existing state, values already set there are kept and not overwritten by the
        // defaults.
        MultiTargetAdapter(state)
        assertEquals(1, state.retrieveOption(OutputConfig.OPTION_OUTPUT_MODE, null))
        assertEquals("mine", state.retrieveOption(TargetOptions.OPTION_TARGET_NAME, null))
        val other = ConnectionState.create().apply { insertOption(TargetOptions.OPTION_TARGET_CLASS, String::class.java) }
        // A target class of String is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { MultiTargetAdapter(other) }
    }

    @Test
    fun toStringAndQuirks() {
        // toString nests the target's own toString inside fixed Result and Value labels.
        assertEquals("[Result: <Value: ResultValue(value=5)>]", MultiTargetAdapter(ResultValue(5), 7).toString())
        val quirk = CaptureSessionOnClosedNotCalledQuirk()
        // The lookup returns the registered quirk instance; a registry without it gives null.
        assertSame(quirk, MultiTargetAdapter(QuirkRegistry("other", quirk)).target)
        assertNull(MultiTargetAdapter(QuirkRegistry("other")).target)
    }
}
