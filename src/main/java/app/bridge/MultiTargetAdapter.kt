/*
 * Adapts one untyped target object to many unrelated interfaces: camera options, image reader and
 * plane access, text-input state, method-channel replies, menus, overlay options, fingerprint
 * authentication and window-layout listeners. Each method casts target to the type it needs, so
 * only the methods matching what a constructor stored can run without a ClassCastException. The
 * kind field picks the branch in accept, onMethodCall and toString. The secondary constructors set
 * kind and either build the target or wrap a given one. The camera constructors pass the options
 * bundle through configureConnection, while the image methods delegate to a CompositeSource and
 * rewrap the frames it returns.
 */
package app.bridge

import imaging.CompositeSource
import imaging.ImageFrame
import imaging.ImageReaderSurface
import imaging.PreviewUseCase
import imaging.SizedImageFrame

import shared.CompositeHolder

import fragments.FragmentRegistry

import camerabase.ConfigBuilder
import camerabase.ConnectionState
import camerabase.ImageAvailableListener
import camerabase.MutableOptions
import camerabase.OptionsSnapshot
import camerabase.OutputConfig
import camerabase.PlaneData
import camerabase.PreviewOptions
import camerabase.ResultValue
import camerabase.StateFragment
import camerabase.TagCollection
import camerabase.UseConfig

import internals.ImageInfoWrapper
import internals.TargetOptions

import imagemeta.ImageInfoData

import records.InputTargetRecord

import textinput.EditState
import textinput.InputConfiguration
import textinput.ReplyResult

import waiting.ValueHolder

import callbacks.CallbackTarget

import results.ActivityOutcome
import results.OutcomeCallback

import profiles.InstallDiagnostics

import channels.CallChannel
import channels.CallHandler
import channels.ChannelCall
import channels.ChannelResult
import channels.JsonCalls
import channels.JsonMessages
import channels.Messenger

import flows.ValueCollector
import flows.ValueFlow

import collectors.MappingCollector

import events.IntEventListener

import overlays.OverlayOptions

import menus.AuthCallback
import menus.MenuCallback
import menus.MenuModel

import windows.WindowDelegate

import forwarding.ForwardingListener

import clientcalls.ServiceClient

import remotecalls.RemoteApi
import remotecalls.RemoteClient
import remotecalls.RemoteStub
import remotecalls.RequestData
import remotecalls.ResultCallbackStub

import fingerprint.FingerprintCallbackAdapter

import windowlayout.ConsumerInvocationHandler
import windowlayout.ConsumerSubscription

import layoutinfo.LayoutCallback

import executors.EngineMessenger

import navigation.NavigationCallHandler

import quirks.QuirkRegistry

import restoration.RestorationStore

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.hardware.fingerprint.FingerprintManager
import android.media.Image
import android.os.CancellationSignal
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface

import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.TaskCompletionSource

import io.flutter.plugins.googlemaps.E0_2

import java.io.Serializable
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.security.Signature
import java.util.UUID
import java.util.concurrent.Executor

import javax.crypto.Cipher
import javax.crypto.Mac

import kotlin.reflect.KClass

/**
 * target is the object every method casts and delegates to, and may be null when built by the
 * Boolean constructor or when no quirk is found. kind is set once by the constructors, except that
 * the Int constructor rewrites it to 3 for options bundles.
 */
class MultiTargetAdapter(@JvmField var target: Any?, @JvmField var kind: Int) : ImageReaderSurface, ConfigBuilder, OutcomeCallback, PlaneData,
    InstallDiagnostics, RemoteCall<Any, Any>, CallHandler, com.dexterous.flutterlocalnotifications.g_2, E0_2,
    MenuCallback, ValueFlow, IntEventListener {
    companion object {
        /**
         * Returns null for a null frame; otherwise wraps it with a Size taken from its own width
         * and height and a fresh info record that keeps only the source timestamp, with an empty
         * tag collection.
         */
        @JvmStatic
        fun wrapImage(image: ImageFrame?): SizedImageFrame? = image?.let { src ->
            SizedImageFrame(
                src, Size(src.width, src.height),
                ImageInfoWrapper(ImageInfoData(null, TagCollection.EMPTY, src.imageInfo().timestamp())),
            )
        }
        /**
         * A null result means the device reports no fingerprint hardware, and
         * authenticateFingerprint then returns without starting anything.
         */
        @JvmStatic
        fun getFingerprintManager(context: Context): FingerprintManager? =
            if (context.packageManager.hasSystemFeature("android.hardware.fingerprint")) context.getSystemService(FingerprintManager::class.java) else null
        /**
         * Counts full rows of perRow items: for perRow of 1 or more the result is itemCount /
         * perRow rounded down. For example, 5 items with perRow 2 move col through 1, 2 (rows 1),
         * 1, 2 (rows 2), 1, and 2 is returned.
         */
        @JvmStatic
        fun countWrappedRows(itemCount: Int, perRow: Int): Int {
            var rows = 0; var col = 0
            for (i in 0 until itemCount) {
                // The col > perRow branch is reached only when perRow is 0 or negative, because
                // for perRow ≥ 1 col is reset as soon as it equals perRow.
                col++
                if (col == perRow) { rows++; col = 0 }
                else if (col > perRow) { rows++; col = 1 }
            }
            // For perRow ≥ 1 col ends below perRow, so this adds nothing; with perRow 0 and 3
            // items the loop counts 3 rows and this adds a fourth.
            if (col + 1 > perRow) rows++
            return rows
        }
    }
    /**
     * The callback is stored before any waiter is notified, so it is already in holder.value when
     * each notifyReady runs. The list is cleared only after every waiter has been woken, and
     * pending is reset last.
     */
    fun resetCallbacks(callback: com.it_nomads.fluttersecurestorage.ciphers.d_2?) {
        val holder = target as ValueHolder
        holder.value = callback
        val iterator = holder.waiters.iterator()
        while (iterator.hasNext()) {
            iterator.next().notifyReady()
        }
        holder.waiters.clear()
        holder.pending = null
    }
    /**
     * A null code counts as granted and replies true, while the denied code replies false rather
     * than an error. The pending code and any other code reply with an error.
     */
    fun onPermissionResult(errorCode: String?) {
        val result = target as ReplyResult
        if (errorCode == null) {
            result.success(true)
        } else if (errorCode == "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED") {
            result.success(false)
        } else if (errorCode == "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING") {
            result.error(
                null, "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                "Another request is ongoing and multiple requests cannot be handled at once."
            )
        } else {
            result.error(null, "MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.")
        }
    }
    /**
     * Order matters here: the old h receives e(plugin) before it is replaced, and the new h
     * receives a(plugin) only after the configuration, target record and flags are set. Setting i
     * to true makes the next updateEditingState call restartInput.
     */
    fun startInputSession(clientId: Int, configuration: InputConfiguration) {
        val plugin = target as io.flutter.plugin.editing.k
        plugin.d()
        plugin.f = configuration
        plugin.e = InputTargetRecord(io.flutter.plugin.editing.j_2.FRAMEWORK_CLIENT, clientId, 3)
        plugin.h.e(plugin)
        // autofill may be null, in which case the new h gets a null extra.
        val autofill = configuration.autofill
        plugin.h = io.flutter.plugin.editing.g_2(autofill?.extra, plugin.a)
        plugin.e(configuration)
        plugin.i = true
        // p is cleared only when the current target is a virtual-display platform view; the
        // framework-client record set just above does not match.
        if (plugin.e.type == io.flutter.plugin.editing.j_2.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
            plugin.p = false
        }
        // Drops any cursor rectangle left over from the previous session; updateCursorRect sets it
        // again.
        plugin.m = null
        plugin.h.a(plugin)
    }
    /**
     * Computes the cursor box in screen pixels. bounds holds [minX, maxX, minY, maxY], seeded with
     * the transformed origin from matrix indices 12 and 13 divided by index 15, then grown by the
     * three other corners.
     */
    fun updateCursorRect(left: Double, width: Double, matrix: DoubleArray) {
        val plugin = target as io.flutter.plugin.editing.k
        val bounds = DoubleArray(4)
        // The matrix counts as affine only when its projective entries 3 and 7 are zero and 15 is
        // one.
        val isAffine = matrix[3] == 0.0 && matrix[7] == 0.0 && matrix[15] == 1.0
        val scale = matrix[15]
        bounds[0] = matrix[12] / scale
        bounds[1] = bounds[0]
        bounds[2] = matrix[13] / scale
        bounds[3] = bounds[2]
        // Grow the bounds by the transformed corners, then scale them to pixels
        val transform = CompositeSource(isAffine, matrix, bounds)
        transform.addPoint(left, 0.0)
        transform.addPoint(left, width)
        transform.addPoint(0.0, width)
        val density = plugin.a.context.resources.displayMetrics.density
        val scaleToPixels = density.toDouble()
        // Left and top are truncated while right and bottom are rounded up, so the rectangle
        // covers the box: bounds [10.2, 20.1, …] at density 2.75 give left 28 and right 56.
        plugin.m = Rect(
            (bounds[0] * scaleToPixels).toInt(), (bounds[2] * scaleToPixels).toInt(), Math.ceil(bounds[1] * scaleToPixels).toInt(),
            Math.ceil(bounds[3] * scaleToPixels).toInt()
        )
    }
    /**
     * While no restart is already pending, a restart is needed unless the old and new composing
     * regions have the same length and the same characters. A missing previous state, a negative
     * start or an empty region leave i unchanged.
     */
    fun updateEditingState(state: EditState) {
        val plugin = target as io.flutter.plugin.editing.k
        val view = plugin.a
        // A changed composing region forces the input method to restart
        if (!plugin.i) {
            val previous = plugin.o
            if (previous != null) {
                val start = previous.composingStart
                if (start >= 0) {
                    val end = previous.composingEnd
                    if (end > start) {
                        val length = end - start
                        val newEnd = state.composingEnd
                        val newStart = state.composingStart
                        var changed = true
                        // Regions of different length skip the loop, so changed stays true.
                        if (length == newEnd - newStart) {
                            var index = 0
                            while (true) {
                                if (index >= length) {
                                    changed = false
                                    break
                                }
                                // Compares each region from its own start: old text "hello"
                                // composing 1..3 and new text "elk" composing 0..2 both give "el",
                                // so no restart.
                                if (previous.text[index + start] != state.text[index + newStart]) {
                                    break
                                }
                                index++
                            }
                        }
                        plugin.i = changed
                    }
                }
            }
        }
        // The new state is stored and handed to h before any restart, so the restarted input sees
        // it.
        plugin.o = state
        plugin.h.f(state)
        if (plugin.i) {
            plugin.b.restartInput(view)
            plugin.i = false
        }
    }
    /**
     * Gaining focus marks the view as a virtual-display target and restarts input at once, so i is
     * cleared to avoid a second restart. Losing focus marks it as a physical-display target and
     * clears j.
     */
    fun onFocusChanged(viewId: Int, isViewFocused: Boolean) {
        val plugin = target as io.flutter.plugin.editing.k
        if (isViewFocused) {
            val view = plugin.a
            view.requestFocus()
            plugin.e = InputTargetRecord(io.flutter.plugin.editing.j_2.VIRTUAL_DISPLAY_PLATFORM_VIEW, viewId, 3)
            plugin.b.restartInput(view)
            plugin.i = false
        } else {
            plugin.e = InputTargetRecord(io.flutter.plugin.editing.j_2.PHYSICAL_DISPLAY_PLATFORM_VIEW, viewId, 3)
            plugin.j = null
        }
    }

    /**
     * Rejects a permission request with an error while another one is running.
     */
    override fun G() {
        (target as ChannelResult).error(null, "permissionRequestInProgress", "Another permission request is already in progress")
    }

    /**
     * target must be a ClassLoader. Consumer is looked up by name through it so the proxy and the
     * reflective calls in addWindowLayoutListener use that loader's Consumer type.
     */
    fun loadConsumerClass(): Class<*> = (target as ClassLoader).loadClass("java.util.function.Consumer")

    /**
     * Each collector is wrapped in a MappingCollector with 0 before being passed to the target
     * flow.
     */
    override suspend fun emit(value: ValueCollector) {
        (target as ValueFlow).emit(MappingCollector(value, 0))
    }

    override fun a(value: Float) {
        (target as OverlayOptions).opacity = value
    }

    /**
     * With kind 12 the target is written into the parcel, the call is sent with code 1 and the
     * task completes with null right away. Every other kind (13 from the RemoteApi constructor)
     * sends the parcel and leaves completion to the ResultCallbackStub.
     */
    override fun accept(remoteClient: Any, completionSource: Any) {
        when (kind) {
            12 -> {
                val client = remoteClient as ServiceClient
                val source = completionSource as TaskCompletionSource<Void?>
                val service = client.getService()
                val parcel = service.zaa()
                zac.zac(parcel, target as com.google.android.gms.common.internal.w_2)
                service.zad(1, parcel)
                source.setResult(null)
            }
            else -> {
                // The parcel gets the callback before the request data, and completion comes only
                // through that callback, not from this method.
                val client = remoteClient as RemoteClient
                val source = completionSource as TaskCompletionSource<Void?>
                val callback = ResultCallbackStub(0, source)
                val service = client.getService() as RemoteStub
                val parcel = service.zaa()
                zac.zad(parcel, callback)
                zac.zac(parcel, target as RequestData)
                service.zac(1, parcel)
            }
        }
    }

    /**
     * Null frames from the source pass through as null; others are rewrapped by wrapImage.
     */
    override fun acquireLatestImage(): ImageFrame? = wrapImage((target as CompositeSource).acquireLatestImage())

    /**
     * updateListView is ignored; the menu is closed either way.
     */
    override fun dismissMenu(menuItem: MenuModel, updateListView: Boolean) {
        (target as WindowDelegate).closeActionMenu(menuItem)
    }

    /**
     * Alpha outside 0 to 1 makes checkArgument throw IllegalArgumentException before anything is
     * stored: 0 and 1 are accepted, 1.5 throws.
     */
    override fun c(alpha: Float) {
        val options = target as OverlayOptions
        Preconditions.checkArgument(alpha >= 0.0f && alpha <= 1.0f, "Transparency must be in the range [0..1]")
        options.transparency = alpha
    }

    override fun close() {
        (target as CompositeSource).close()
    }

    /**
     * Unknown codes log an empty message. The three failure codes are logged as errors, with data
     * cast to Throwable, so for those codes data must be a Throwable or null. Other codes go to
     * the debug log. The code is stored on the receiver in every case.
     */
    override fun onInstallResult(resultCode: Int, data: Serializable?) {
        val resultString = when (resultCode) {
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            else -> ""
        }
        when (resultCode) {
            ProfileInstaller.RESULT_IO_EXCEPTION, ProfileInstaller.RESULT_PARSE_EXCEPTION, ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> Log.e("ProfileInstaller", resultString, data as Throwable?)
            else -> Log.d("ProfileInstaller", resultString)
        }
        (target as ProfileInstallReceiver).resultCode = resultCode
    }

    override fun e(enabledFlag: Boolean) {
        (target as OverlayOptions).enabledFlag = enabledFlag
    }

    /**
     * pollLast takes the most recently launched record, so results are matched last-in first-out.
     * A missing record or a fragment that cannot be found by its who key only logs a warning and
     * drops the result.
     */
    override fun onActivityResult(activityResult: Any?) {
        val outcome = activityResult as ActivityOutcome
        val registry = target as FragmentRegistry
        val launched = registry.launchedFragments.pollLast()
        if (launched == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
        } else {
            val store = registry.fragmentStore
            val who = launched.who
            val fragment = store.findByWho(who)
            if (fragment == null) {
                Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            } else {
                val resultCode = outcome.resultCode
                fragment.onActivityResult(launched.requestCode, resultCode, outcome.data)
            }
        }
    }

    /**
     * The three plane accessors need target to be an Image.Plane, while the other image methods
     * need a CompositeSource, so one instance serves only one of these groups.
     */
    override fun getRowStride(): Int = (target as Image.Plane).rowStride

    override fun getHeight(): Int = (target as CompositeSource).getHeight()

    override fun getSurface(): Surface? = (target as CompositeSource).getSurface()

    override fun getWidth(): Int = (target as CompositeSource).getWidth()

    /**
     * Status changes and dropped frames are ignored; both callbacks are empty.
     */
    override fun onStatusChanged(status: Int) {}

    /**
     * The caller's listener is wrapped together with this adapter before it is registered on the
     * source, and the executor is passed unchanged.
     */
    override fun setImageListener(listener: ImageAvailableListener, executor: Executor) {
        (target as CompositeSource).setImageListener(ForwardingListener(9, this, listener), executor)
    }

    override fun getPixelStride(): Int = (target as Image.Plane).pixelStride

    override fun getFormat(): Int = (target as CompositeSource).getFormat()

    override fun getBuffer(): ByteBuffer? = (target as Image.Plane).buffer

    /**
     * Returns true whether or not the window has a callback to notify.
     */
    override fun openMenu(menuItem: MenuModel): Boolean {
        val callback = (target as WindowDelegate).window.callback
        if (callback != null) {
            callback.onMenuOpened(108, menuItem)
        }
        return true
    }

    override fun releaseImage() {
        (target as CompositeSource).releaseImage()
    }

    /**
     * Returns the target bundle itself; the nullable cast lets a null target through.
     */
    override fun getCameraInfo(): MutableOptions? {
        return target as ConnectionState?
    }

    /**
     * Kind 18 serves restoration data: "put" stores the argument bytes (possibly null) and replies
     * null, and "get" replies with the packaged data. Any other kind handles spell-check requests,
     * and when no handler is set the call gets no reply at all.
     */
    override fun onMethodCall(methodCall: ChannelCall, result: ChannelResult) {
        when (kind) {
            18 -> {
                val method = methodCall.method
                val store = target as RestorationStore
                if (method != "get") {
                    if (method != "put") {
                        (result as ReplyResult).notImplemented()
                    } else {
                        store.data = methodCall.arguments as ByteArray?
                        (result as ReplyResult).success(null)
                    }
                } else {
                    store.frameworkRequestedData = true
                    // If the engine has not yet provided data and the store is waiting for it, the
                    // result is parked and this call replies nothing now.
                    if (!store.engineProvidedData && store.waitForData) {
                        store.pendingRequest = result as ReplyResult
                    } else {
                        val reply = RestorationStore.packageData(store.data)
                        (result as ReplyResult).success(reply)
                    }
                }
            }
            else -> {
                val binding = target as SpellCheckBinding
                if (binding.handler != null) {
                    val method = methodCall.method
                    val arguments = methodCall.arguments
                    if (method != "SpellCheck.initiateSpellCheck") {
                        (result as ReplyResult).notImplemented()
                    } else {
                        try {
                            // The arguments must be a list with the locale at index 0 and the text
                            // at index 1. Only IllegalStateException becomes an error reply; other
                            // exceptions, such as a failed cast, propagate.
                            val list = arguments as ArrayList<*>
                            val locale = list[0] as String
                            val text = list[1] as String
                            binding.handler!!.a(locale, text, result as ReplyResult)
                        } catch (e: IllegalStateException) {
                            val message = e.message
                            (result as ReplyResult).error(null, "error", message)
                        }
                    }
                }
            }
        }
    }

    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onFrameDropped(errorCode: Int) {}

    override fun getTimestamp(): Int {
        return (target as CompositeSource).getTimestamp()
    }

    /**
     * Builds the preview configuration from an OptionsSnapshot of the current target bundle.
     */
    override fun getCameraInfoAdapter(): UseConfig {
        val snapshot = OptionsSnapshot.from(target as ConnectionState)
        return PreviewOptions(snapshot)
    }

    override fun setVisible(visible: Boolean) {
        (target as OverlayOptions).visible = visible
    }

    override fun acquireNextImage(): ImageFrame? = wrapImage((target as CompositeSource).acquireNextImage())

    /**
     * Kind 7 prints the result value as "[Result: <Value: …>]"; every other kind uses the default
     * Object text.
     */
    override fun toString(): String {
        return when (kind) {
            7 -> {
                val value = "Value: " + (target as ResultValue?)
                "[Result: <$value>]"
            }
            else -> super.toString()
        }
    }

    /**
     * The holder's CancellationSignal is created lazily under its lock, and if the holder was
     * already cancelled the new signal is cancelled at once, so an earlier cancel still stops
     * authentication.
     */
    fun authenticateFingerprint(crypto: com.it_nomads.fluttersecurestorage.ciphers.d_2?, cancel: CancellationHolder?, callback: AuthCallback) {
        val fmCancel = cancel?.let {
            synchronized(it) {
                if (it.signal == null) it.signal = CancellationSignal().also { cs -> if (it.canceled) cs.cancel() }
                it.signal
            }
        }
        val fm = getFingerprintManager(target as Context) ?: return
        var fmCrypto: FingerprintManager.CryptoObject? = null
        // Only one crypto object is used, chosen in order cipher, then signature, then Mac. If
        // none is set, authentication runs with a null crypto object.
        if (crypto != null) {
            val cipher = crypto.a_3 as Cipher?
            if (cipher != null) {
                fmCrypto = FingerprintManager.CryptoObject(cipher)
            } else {
                val signature = crypto.b as Signature?
                if (signature != null) {
                    fmCrypto = FingerprintManager.CryptoObject(signature)
                } else {
                    val mac = crypto.c as Mac?
                    if (mac != null) {
                        fmCrypto = FingerprintManager.CryptoObject(mac)
                    }
                }
            }
        }
        fm.authenticate(fmCrypto, fmCancel, 0, FingerprintCallbackAdapter(callback), null)
    }

    /**
     * Builds a dynamic Consumer proxy that routes calls to the handler, then calls
     * addWindowLayoutInfoListener on the activity object by reflection. A missing method throws
     * NoSuchMethodException. The returned subscription keeps the remove method, the activity and
     * the same proxy, so the listener that was added is the one removed.
     */
    fun addWindowLayoutListener(activity: Any, valueClass: KClass<*>, activityRef: Activity, callback: LayoutCallback): ConsumerSubscription {
        val handler = ConsumerInvocationHandler(valueClass, callback)
        val proxy = Proxy.newProxyInstance(target as ClassLoader, arrayOf(loadConsumerClass()), handler)
        activity.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, loadConsumerClass()).invoke(activity, activityRef, proxy)
        val removeMethod: Method = activity.javaClass.getMethod("removeWindowLayoutInfoListener", loadConsumerClass())
        return ConsumerSubscription(removeMethod, activity, proxy)
    }

    /**
     * Replies to the channel with the permission outcome as a Boolean.
     */
    override fun z(granted: Boolean) {
        (target as ChannelResult).success(granted)
    }

    // Constructors
    constructor(kind : Int, target: Boolean) : this(null, kind)

    /**
     * Only the request data is kept; api is not stored. Kind 13 takes the second branch of accept.
     */
    constructor(api: RemoteApi, feature: RequestData) : this(feature, 13)

    constructor(callbackTarget: CallbackTarget) : this(callbackTarget, 27) {
        Preconditions.checkNotNull(callbackTarget)
    }

    /**
     * Opens the navigation channel with the JSON call codec on the given messenger and installs
     * its handler before this object is used; kind is 17.
     */
    constructor(messenger: EngineMessenger) : this(
        CallChannel(
            messenger, "flutter/navigation", JsonCalls.INSTANCE, null
        ), 17
    ) {
        (this.target as CallChannel).setHandler(NavigationCallHandler())
    }

    /**
     * The target is whatever the registry returns for that quirk, possibly null; kind is 0.
     */
    constructor(quirkRegistry: QuirkRegistry) : this(quirkRegistry.find(CaptureSessionOnClosedNotCalledQuirk::class.java), 0)

    /**
     * Wraps a key-event holder on the given messenger with the JSON message codec; kind is 16.
     */
    constructor(messenger: Messenger) : this(CompositeHolder(
        messenger, "flutter/keyevent", JsonMessages.INSTANCE, null
    ), 16)

    /**
     * Kind 10 gets a SparseIntArray and kind 25 an OverlayOptions.
     */
    constructor(kind: Int) : this(
        when (kind) {
            10 -> SparseIntArray()
            25 -> OverlayOptions()
            else -> ConnectionState.create()
        }, kind
    ) {
        // Any other kind builds the preview configuration on a fresh options bundle
        if (kind != 10 && kind != 25) {
            this.kind = 3
            configureConnection(target as ConnectionState)
        }
    }

    /**
     * Wraps a caller's bundle with kind 3 and changes it in place through configureConnection.
     */
    constructor(target: ConnectionState) : this(target, 3) {
        configureConnection(target)
    }
    /**
     * Throws if the bundle already targets a class other than PreviewUseCase; otherwise it sets
     * the capture type and target class. The name and output mode are set only when absent, so a
     * second call keeps them.
     */
    private fun configureConnection(target: ConnectionState) {
        val targetClass = target.retrieveOption(TargetOptions.OPTION_TARGET_CLASS, null) as Class<*>?
        if (targetClass != null && targetClass != PreviewUseCase::class.java) {
            throw IllegalArgumentException("Invalid target class configuration for $this: $targetClass")
        }
        target.insertOption(UseConfig.OPTION_CAPTURE_TYPE, StateFragment.PREVIEW)
        target.insertOption(TargetOptions.OPTION_TARGET_CLASS, PreviewUseCase::class.java)
        if (target.retrieveOption(TargetOptions.OPTION_TARGET_NAME, null) == null) {
            // A default name such as "<canonical name>-<random UUID>" is added only when the
            // bundle has none.
            target.insertOption(TargetOptions.OPTION_TARGET_NAME, PreviewUseCase::class.java.canonicalName + "-" + UUID.randomUUID())
        }
        // -1 is the lookup default, so mode 2 is written only when no output mode is stored.
        if ((target.retrieveOption(OutputConfig.OPTION_OUTPUT_MODE, -1) as Int) == -1) {
            target.insertOption(OutputConfig.OPTION_OUTPUT_MODE, 2)
        }
    }
}
