/*
 * Camera wrappers. Properties read characteristics by key, and the manager wrapper lists camera
 * ids, rethrowing CameraAccessException as CameraAccessExceptionCompat with the original exception
 * as its cause.
 */
package compat

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class CameraProperties(val characteristics: CameraCharacteristics) {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}

class CameraAccessExceptionCompat(cause: CameraAccessException) : Exception(cause)

open class CameraManagerCompat(val manager: CameraManager) {
    open fun getCameraIdList(): Array<String> = try {
        manager.cameraIdList
    } catch (e: CameraAccessException) {
        throw CameraAccessExceptionCompat(e)
    }
}
