/*
 * Robolectric tests that wrap a platform-channel target in a MultiTargetAdapter and check what
 * reaches the wrapped object. They cover which replies a ReplyResult gets, how text-input state
 * and focus change, how restoration and spell-check calls are routed, and which channel a
 * messenger gets. Replies records every reply in call order, so a whole run can be compared as one
 * list at the end. CountingInputMethodManager counts input restarts across all tests and is never
 * reset, so each test compares the count with a value read just before the step under test.
 */
package app.bridge

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import channels.CallChannel
import channels.CallHandler
import channels.ChannelCall
import channels.Messenger
import executors.EngineMessenger
import io.flutter.plugin.editing.j_2
import io.flutter.plugin.editing.k
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import restoration.RestorationStore
import shared.CompositeHolder
import textinput.EditState
import textinput.InputConfiguration
import textinput.ReplyResult

/** Counts the input restarts that the code asks for. */
@Implements(InputMethodManager::class)
class CountingInputMethodManager : ShadowInputMethodManager() {
    @Implementation
    override fun restartInput(view: View) {
        restarts++
    }

    /**
     * The count lives in the companion so tests can read it without a shadow instance; it is
     * shared by every test and only grows, so only differences are meaningful.
     */
    companion object {
        var restarts = 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CountingInputMethodManager::class])
class FlutterChannelsTest {
    /** Records each reply as a list: the method, then its arguments. */
    private class Replies : ReplyResult {
        /**
         * Each entry starts with the method name, so success, error and notImplemented replies can
         * sit in one list and keep their order.
         */
        val seen = ArrayList<List<Any?>>()
        override fun success(result: Any?) {
            seen.add(listOf("success", result))
        }
        override fun error(code: String?, message: String?, details: Any?) {
            seen.add(listOf("error", code, message, details))
        }
        override fun notImplemented() {
            seen.add(listOf("notImplemented"))
        }
    }

    @Test
    fun permissionResultReplies() {
        val replies = Replies()
        // The four codes reach each branch: null, the denied code, the pending code and an
        // unrelated string.
        for (code in listOf(null, "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED", "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", "other")) {
            MultiTargetAdapter(replies, 0).onPermissionResult(code)
        }
        // Traced per code: null replies success true and the denied code replies success false.
        // The pending code becomes an error whose message is that same code. Any other string
        // falls into the generic error with its fixed text. Both errors have a null code.
        assertEquals(
            listOf(
                listOf("success", true),
                listOf("success", false),
                listOf("error", null, "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", "Another request is ongoing and multiple requests cannot be handled at once."),
                listOf("error", null, "MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred."),
            ),
            replies.seen,
        )
    }

    @Test
    fun notificationPermissionReplies() {
        // Both adapters share one Replies, so the expected list holds z's reply before G's.
        val replies = Replies()
        MultiTargetAdapter(replies, 0).z(true)
        MultiTargetAdapter(replies, 0).G()
        assertEquals(
            listOf(listOf("success", true), listOf("error", null, "permissionRequestInProgress", "Another permission request is already in progress")),
            replies.seen,
        )
    }

    private fun plugin(): k {
        // setup() takes the activity to the resumed state, and setting the view as content
        // attaches it to that activity's window before k is built from it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view)
        return k(view)
    }

    @Test
    fun textInputFollowsTheEngine() {
        val plugin = plugin()
        val adapter = MultiTargetAdapter(plugin, 0)
        // Kept so the test can show that starting a session replaces h: plugin must no longer be
        // among the old one's listeners.
        val old = plugin.h
        // Set to a non-null rect so the null check below proves that startInputSession cleared it.
        plugin.m = Rect(1, 1, 2, 2)
        val initial = EditState("hello", 1, 3)
        // Session id 5 with an autofill configuration carrying the initial state; the asserts
        // check that this same EditState instance is installed, not a copy.
        adapter.startInputSession(5, InputConfiguration(InputConfiguration.Autofill(initial)))
        assertFalse(old.listeners.contains(plugin))
        assertEquals(listOf(plugin), plugin.h.listeners)
        assertSame(initial, plugin.h.state)
        assertEquals(j_2.FRAMEWORK_CLIENT, plugin.e.type)
        assertEquals(5, plugin.e.id)
        assertTrue(plugin.i)
        assertNull(plugin.m)

        // A density of 2 makes the scaling step visible in the expected rectangle.
        plugin.a.context.resources.displayMetrics.density = 2.0f
        // A column-major 4x4 identity with a translation of (10.3, 4.2) in elements 12 and 13.
        val matrix = DoubleArray(16).also { it[0] = 1.0; it[5] = 1.0; it[10] = 1.0; it[15] = 1.0; it[12] = 10.3; it[13] = 4.2 }
        adapter.updateCursorRect(40.3, 15.9, matrix)
        // The expected values agree with translating the size (40.3, 15.9) by (10.3, 4.2), scaling
        // by 2 and rounding outward. Left is 10.3*2 = 20.6 → 20 and top is 4.2*2 = 8.4 → 8. Right
        // is 50.6*2 = 101.2 → 102 and bottom is 20.1*2 = 40.2 → 41.
        assertEquals(Rect(20, 8, 102, 41), plugin.m)

        // Read through a lambda so every call sees the current shared count.
        val restarts = { CountingInputMethodManager.restarts }
        // The first update repeats the session's initial state; only i is checked here, and the
        // restart count after it becomes the baseline.
        adapter.updateEditingState(EditState("hello", 1, 3))
        assertFalse(plugin.i)
        val afterFirst = restarts()
        adapter.updateEditingState(EditState("xhello", 2, 4))
        // The second update, with an x inserted before the text and the selection shifted by one,
        // must leave the restart count unchanged.
        assertEquals(afterFirst, restarts())
        adapter.updateEditingState(EditState("hallo", 1, 3))
        // Replacing one character without changing the length restarts input exactly once.
        assertEquals(afterFirst + 1, restarts())
        assertSame(plugin.o, plugin.h.state)
    }

    @Test
    fun focusChangesTheTarget() {
        val plugin = plugin()
        val adapter = MultiTargetAdapter(plugin, 0)
        // Set beforehand so the assert below proves that gaining focus turns it off.
        plugin.i = true
        val before = CountingInputMethodManager.restarts
        // Gaining focus for view id 3 costs exactly one input restart.
        adapter.onFocusChanged(3, true)
        assertEquals(before + 1, CountingInputMethodManager.restarts)
        assertEquals(j_2.VIRTUAL_DISPLAY_PLATFORM_VIEW, plugin.e.type)
        assertFalse(plugin.i)
        // Any non-null value will do; losing focus must clear it.
        plugin.j = Any()
        adapter.onFocusChanged(3, false)
        assertEquals(j_2.PHYSICAL_DISPLAY_PLATFORM_VIEW, plugin.e.type)
        // After focus is lost, the id of the view that had focus is still kept.
        assertEquals(3, plugin.e.id)
        assertNull(plugin.j)
    }

    @Test
    fun restorationChannel() {
        val store = RestorationStore(true)
        val adapter = MultiTargetAdapter(store, 18)
        val replies = Replies()
        val data = byteArrayOf(1)
        adapter.onMethodCall(ChannelCall("put", data), replies)
        // put keeps the caller's array itself, not a copy.
        assertSame(data, store.data)
        adapter.onMethodCall(ChannelCall("get", null), replies)
        // While the engine has provided no data, get leaves the reply object in pendingRequest and
        // records that the framework asked.
        assertSame(replies, store.pendingRequest)
        assertTrue(store.frameworkRequestedData)
        // Once the engine has provided data, a later get answers with the stored bytes in packaged
        // form.
        store.engineProvidedData = true
        adapter.onMethodCall(ChannelCall("get", null), replies)
        adapter.onMethodCall(ChannelCall("clear", null), replies)
        // Four calls give only three replies; the last is notImplemented because clear is not a
        // handled method.
        assertEquals(listOf(listOf("success", null), listOf("success", RestorationStore.packageData(data)), listOf("notImplemented")), replies.seen)
    }

    @Test
    fun spellCheckChannel() {
        val replies = Replies()
        // With no handler bound the call is dropped: there is no reply at all, not even
        // notImplemented.
        MultiTargetAdapter(SpellCheckBinding(null), 0).onMethodCall(ChannelCall("SpellCheck.initiateSpellCheck", arrayListOf("en", "txt")), replies)
        assertTrue(replies.seen.isEmpty())

        val handler = io.flutter.plugin.editing.h()
        val adapter = MultiTargetAdapter(SpellCheckBinding(handler), 0)
        // The argument list holds the locale and then the text; the handler receives them in that
        // order, together with the reply object.
        adapter.onMethodCall(ChannelCall("SpellCheck.initiateSpellCheck", arrayListOf("en", "txt")), replies)
        assertEquals(listOf("en", "txt"), listOf(handler.locale, handler.text))
        assertSame(replies, handler.result)
        // A method name that is not handled replies notImplemented.
        adapter.onMethodCall(ChannelCall("other", null), replies)
        val busy = object : io.flutter.plugin.editing.h() {
            // The exception thrown by the handler is turned into a reply instead of escaping
            // onMethodCall.
            override fun a(locale: String, text: String, result: ReplyResult) = throw IllegalStateException("busy")
        }
        MultiTargetAdapter(SpellCheckBinding(busy), 0).onMethodCall(ChannelCall("SpellCheck.initiateSpellCheck", arrayListOf("en", "t")), replies)
        // The thrown message becomes the details of the error reply, which has a null code and the
        // message "error".
        assertEquals(listOf(listOf("notImplemented"), listOf("error", null, "error", "busy")), replies.seen)
    }

    @Test
    fun channelsAreMadeOnTheirNames() {
        val handlers = HashMap<String, CallHandler?>()
        // Only setCallHandler is overridden, so the map captures whatever handler the adapter
        // registers under each channel name.
        val adapter = MultiTargetAdapter(object : EngineMessenger {
            override fun setCallHandler(channel: String, handler: CallHandler?) {
                handlers[channel] = handler
            }
        })
        // Passing an EngineMessenger makes the target a CallChannel named flutter/navigation.
        assertEquals("flutter/navigation", (adapter.target as CallChannel).name)
        val replies = Replies()
        // The registered handler answers pushRoute with a null success.
        handlers["flutter/navigation"]!!.onMethodCall(ChannelCall("pushRoute", "/"), replies)
        assertEquals(listOf(listOf("success", null)), replies.seen)
        // A plain Messenger yields a CompositeHolder named flutter/keyevent instead, so the
        // single-argument constructor picks its target by the messenger's type.
        assertEquals("flutter/keyevent", (MultiTargetAdapter(object : Messenger {}).target as CompositeHolder).name)
    }
}
