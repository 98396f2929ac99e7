/*
 * publish overwrites both fields at once, so publishing a list with a null error clears any
 * earlier error, and the reverse also holds.
 */
package support

import cameracore.CameraIdentifier
import compat.CameraManagerCompat

/** Keeps the latest camera list or the latest error, whichever was published last. */
class CameraPresenceSource(val cameraManager: CameraManagerCompat) {
    var cameras: List<CameraIdentifier>? = null
    var error: Throwable? = null

    fun publish(cameras: List<CameraIdentifier>?, error: Throwable?) {
        this.cameras = cameras
        this.error = error
    }
}
