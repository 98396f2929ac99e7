/*
 * Checks how TaskCompleteListener turns a finished Play Services Task into a reply on a result
 * object, with an Int kind choosing the reply's shape. It also checks the per-app session cache. A
 * TaskCompletionSource stands in for the task, and a Replies object records every callback, so
 * each test compares the exact list of calls. Listeners on these tasks run on the main looper, so
 * every completion idles that looper before the replies are read.
 */
package io.flutter.plugins.firebase.auth

import android.net.Uri
import android.os.Looper
import authimpl.AuthUserImpl
import authimpl.TotpSecretImpl
import bridge.PendingResult
import bridge.UserLookup
import channel.ChannelResult
import com.google.android.gms.tasks.TaskCompletionSource
import errors.SignInException
import io.flutter.plugins.firebase.storage.StorageResult
import locationsettings.SettingsResponse
import locationsettings.SettingsStates
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskCompleteListenerTest {
    /** Records each reply as a list: the method, then its argument. */
    private class Replies : PigeonResult, StorageResult, ChannelResult {
        val seen = ArrayList<List<Any?>>()
        override fun complete() {
            seen.add(listOf("complete"))
        }
        override fun success(result: Any?) {
            seen.add(listOf("success", result))
        }
        /**
         * Both error overloads record under "error"; the list length, two or four, tells them
         * apart.
         */
        override fun error(error: Exception) {
            seen.add(listOf("error", error.message))
        }
        override fun failure(error: Exception) {
            seen.add(listOf("failure", error.message))
        }
        override fun error(code: String?, message: String?, details: Any?) {
            seen.add(listOf("error", code, message, details))
        }
    }

    /**
     * Attaches the listener before completing, then idles the main looper. The callback, and
     * anything it throws, therefore runs inside this call.
     */
    private fun complete(target: Any, kind: Int, result: Any?, error: Exception? = null) {
        val source = TaskCompletionSource<Any?>()
        source.task.addOnCompleteListener(TaskCompleteListener(target, kind))
        if (error != null) source.setException(error) else source.setResult(result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun replies(kind: Int, result: Any?, error: Exception? = null) = Replies().also { complete(it, kind, result, error) }.seen

    @Test
    fun voidResult() {
        // Kind 0 reports success with a bare complete() and failure with error(Exception).
        assertEquals(listOf(listOf("complete")), replies(0, null))
        assertEquals(listOf(listOf("error", "denied")), replies(0, null, Exception("denied")))
    }

    @Test
    fun totpSecret() {
        val secret = TotpSecretImpl().apply {
            secretKey = "KEY"
            codeIntervalSeconds = 30
            codeLength = 6
            enrollmentCompletionDeadline = 99
            hashAlgorithm = "SHA1"
        }
        // Kind 1 also stores the secret in TotpSecretStore under its secret key, and its reply
        // data holds the Int fields as Long.
        val data = replies(1, secret).single()[1] as TotpSecretData
        assertSame(secret, TotpSecretStore.secrets["KEY"])
        assertEquals(listOf(30L, 6L, 99L, "SHA1", "KEY"), with(data) { listOf(codeIntervalSeconds, codeLength, enrollmentCompletionDeadline, hashAlgorithm, secretKey) })
        assertEquals(listOf(listOf("error", "expired")), replies(1, null, Exception("expired")))
        // A secret with its fields left unset makes the listener throw IllegalStateException,
        // which surfaces through the looper idle in complete.
        assertThrows(IllegalStateException::class.java) { complete(Replies(), 1, TotpSecretImpl()) }
    }

    @Test
    fun storageResults() {
        // Kind 2 answers success(null). Kind 3 passes the bytes and reports failure, not error.
        // Kind 4 sends the Uri as its string.
        assertEquals(listOf(listOf("success", null)), replies(2, null))
        assertEquals(listOf(listOf("error", "gone")), replies(2, null, Exception("gone")))
        val bytes = byteArrayOf(1, 2)
        assertArrayEquals(bytes, replies(3, bytes).single()[1] as ByteArray)
        assertEquals(listOf(listOf("failure", "gone")), replies(3, null, Exception("gone")))
        assertEquals(listOf(listOf("success", "https://example.com/f")), replies(4, Uri.parse("https://example.com/f")))
        assertEquals(listOf(listOf("error", "gone")), replies(4, null, Exception("gone")))
    }

    /**
     * Kind 5 replies through a PendingResult wrapping the recorder, and single() demands exactly
     * one reply.
     */
    private fun settings(response: SettingsResponse?, error: Exception? = null) =
        Replies().also { complete(PendingResult(it), 5, response, error) }.seen.single()

    @Test
    fun locationSettings() {
        // Traced: states (false, true) give true, (false, false) give false, and a response
        // without states gives false.
        assertEquals(listOf("success", true), settings(SettingsResponse(SettingsStates(false, true))))
        assertEquals(listOf("success", false), settings(SettingsResponse(SettingsStates(false, false))))
        assertEquals(listOf("success", false), settings(SettingsResponse(null)))
        // A null response and a failed task give the same error: code null, with the fixed texts
        // as message and details; the exception's own message is dropped.
        val disabled = listOf("error", null, "locationServicesDisabled", "Location services are disabled.")
        assertEquals(disabled, settings(null))
        assertEquals(disabled, settings(null, Exception("off")))
    }

    @Test
    fun sessionPerAppAndUser() {
        val app = PigeonApp("app")
        // Asking for a session before anyone signs in to the app throws SignInException.
        assertThrows(SignInException::class.java) { UserSessionCache.getSession(app) }
        UserLookup.signIn(app, AuthUserImpl("u1"))
        val session = UserSessionCache.getSession(app)
        // Repeated lookups return the cached session until the app's user changes, and each app
        // keeps its own session even for the same uid.
        assertSame(session, UserSessionCache.getSession(app))
        assertEquals("u1", session.user.info.uid)
        UserLookup.signIn(app, AuthUserImpl("u2"))
        assertNotSame(session, UserSessionCache.getSession(app))
        val other = PigeonApp("other")
        UserLookup.signIn(other, AuthUserImpl("u1"))
        assertNotSame(session, UserSessionCache.getSession(other))
    }
}
