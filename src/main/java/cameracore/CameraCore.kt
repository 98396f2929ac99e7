/*
 * Camera ids with their info, a wrapper for listing exceptions, and a processor whose shutdown
 * only sets a read-only flag.
 */
package cameracore

data class CameraIdentifier(val ids: List<String>, val info: Any?)

class CameraListException(cause: Throwable) : Exception(cause)

class SurfaceProcessor {
    var isShutdown = false
        private set

    fun shutdown() {
        isShutdown = true
    }
}
