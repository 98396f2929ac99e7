/*
 * Restoration state: the bytes held, whether the framework asked for them and the engine supplied
 * them, and a pending reply. packageData reports enabled even when data is null.
 */
package restoration

import textinput.ReplyResult

class RestorationStore(var waitForData: Boolean) {
    var data: ByteArray? = null
    var frameworkRequestedData = false
    var engineProvidedData = false
    var pendingRequest: ReplyResult? = null

    companion object {
        /** The reply to "get": restoration is enabled, with the data held. */
        @JvmStatic
        fun packageData(data: ByteArray?): Map<String, Any?> = mapOf("enabled" to true, "data" to data)
    }
}
