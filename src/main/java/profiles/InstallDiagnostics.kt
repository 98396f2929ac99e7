/*
 * Reports an install result code with optional data, and logs a compressed profile.
 */
package profiles

import java.io.Serializable

interface InstallDiagnostics {
    fun onInstallResult(resultCode: Int, data: Serializable?)

    fun logCompressedProfile()
}
