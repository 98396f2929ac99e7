/*
 * Wraps platform DynamicRangeProfiles and exposes one shared default holder, created when the
 * object is first loaded.
 */
package dynamicrange

import android.hardware.camera2.params.DynamicRangeProfiles
import app.camera.TaskHolder

class ProfilesWrapper(val profiles: DynamicRangeProfiles)

object StandardDynamicRange {
    /** A camera that supports the standard range only; the set works below API 33 too. */
    @JvmField
    val DEFAULT = TaskHolder(setOf(DynamicRangeProfiles.STANDARD))
}
