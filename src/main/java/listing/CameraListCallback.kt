/*
 * Ends a camera listing either with the identifiers found or with a listing exception.
 */
package listing

import cameracore.CameraIdentifier
import cameracore.CameraListException

interface CameraListCallback {
    fun onSuccess(cameras: List<CameraIdentifier>)

    fun onError(error: CameraListException)
}
