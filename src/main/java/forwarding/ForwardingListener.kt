/*
 * Whichever reader fires, the wrapped listener receives source, so the calls it makes on that
 * reader reach the wrapping reader instead.
 */
package forwarding

import camerabase.ImageAvailableListener
import imaging.ImageReaderSurface

/** Tells listener of each image with source as the reader. */
class ForwardingListener(val kind: Int, val source: ImageReaderSurface, val listener: ImageAvailableListener) : ImageAvailableListener {
    override fun onImageAvailable(reader: ImageReaderSurface) {
        listener.onImageAvailable(source)
    }
}
