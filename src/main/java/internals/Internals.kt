/*
 * Target option key names, and an image info wrapper that reads the timestamp from its data.
 */
package internals

import imagemeta.ImageInfoData

object TargetOptions {
    const val OPTION_TARGET_CLASS = "targetClass"
    const val OPTION_TARGET_NAME = "targetName"
}

class ImageInfoWrapper(val data: ImageInfoData) {
    fun timestamp() = data.timestamp
}
