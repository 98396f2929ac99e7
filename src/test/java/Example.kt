/*
 * Runs four library jobs under Robolectric and prints each outcome: merging two changes to one
 * item, listing cameras through a shadow camera manager, counting wrapped rows, and turning a
 * location settings result into a channel reply.
 */
import android.hardware.camera2.CameraManager
import android.os.Looper
import app.bridge.MultiTargetAdapter
import app.camera.ChangeRecord
import app.camera.ChangeType
import app.camera.DispatchTask
import app.camera.ItemInfo
import app.camera.TaskHolder
import bridge.PendingResult
import cameracore.CameraIdentifier
import cameracore.CameraListException
import com.google.android.gms.tasks.TaskCompletionSource
import compat.CameraManagerCompat
import io.flutter.plugins.firebase.auth.TaskCompleteListener
import listing.CameraListCallback
import locationsettings.SettingsResponse
import locationsettings.SettingsStates
import model.ItemKey
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import support.CameraPresenceSource

/** The library as a caller uses it: a few jobs, each printing what it gives back. Not a test. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val changes = TaskHolder(0)
        val key = ItemKey("items/1")
        changes.mergeChange(ChangeRecord(ChangeType.ADDED, ItemInfo(key)))
        changes.mergeChange(ChangeRecord(ChangeType.MODIFIED, ItemInfo(key)))
        // The delegate is cast to a map of ChangeRecords, and only each record's type is printed,
        // keyed by item.
        println("ADDED then MODIFIED merge to: " + (changes.delegate as Map<*, *>).mapValues { (it.value as ChangeRecord).type })

        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // Adds camera "0" to the shadow manager, so CameraManagerCompat has one id to list.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The DispatchTask runs on this thread with kind 19, and its callback prints whichever
        // branch is taken.
        DispatchTask(19, CameraPresenceSource(CameraManagerCompat(manager)), object : CameraListCallback {
            override fun onSuccess(cameras: List<CameraIdentifier>) = println("Cameras: $cameras")
            override fun onError(error: CameraListException) = println("Camera list failed: $error")
        }).run()

        println("7 items at 3 a row fill " + MultiTargetAdapter.countWrappedRows(7, 3) + " full rows")

        val settings = TaskCompletionSource<Any?>()
        settings.task.addOnCompleteListener(TaskCompleteListener(PendingResult(object : channel.ChannelResult {
            override fun success(result: Any?) = println("Location usable: $result")
            override fun error(code: String?, message: String?, details: Any?) = println("Location error: $code, $message")
        }), 5))
        // SettingsStates(false, true) marks GPS unusable and network usable; setting the result
        // completes the task.
        settings.setResult(SettingsResponse(SettingsStates(false, true)))
        // The completion listener is posted to the main looper, so idling the looper here runs it
        // before run returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
