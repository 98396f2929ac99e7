/*
 * Option maps and small camera configuration types. ConnectionState is a MutableOptions map, and
 * OptionsSnapshot copies its options into a new HashMap, so options inserted later never reach the
 * snapshot. PreviewOptions wraps such a snapshot.
 */
package camerabase

import java.nio.ByteBuffer

open class MutableOptions {
    val options = LinkedHashMap<Any, Any?>()

    /**
     * Presence is decided by containsKey, not by a null check, so a key stored with null returns
     * null rather than default: insertOption("a", null) followed by retrieveOption("a", 5) gives
     * null.
     */
    fun retrieveOption(key: Any, default: Any?): Any? = if (options.containsKey(key)) options[key] else default

    fun insertOption(key: Any, value: Any?) {
        options[key] = value
    }
}

class ConnectionState : MutableOptions() {
    companion object {
        @JvmStatic
        fun create() = ConnectionState()
    }
}

/** A frozen copy of a ConnectionState's options. */
class OptionsSnapshot(val options: Map<Any, Any?>) {
    companion object {
        @JvmStatic
        fun from(state: ConnectionState) = OptionsSnapshot(HashMap(state.options))
    }
}

interface UseConfig {
    companion object {
        const val OPTION_CAPTURE_TYPE = "captureType"
    }
}

class PreviewOptions(val snapshot: OptionsSnapshot) : UseConfig

object OutputConfig {
    const val OPTION_OUTPUT_MODE = "outputMode"
}

enum class StateFragment { PREVIEW }

class TagCollection private constructor() {
    companion object {
        @JvmField
        val EMPTY = TagCollection()
    }
}

data class ResultValue(val value: Any?)

interface ConfigBuilder {
    fun getCameraInfo(): MutableOptions?

    fun getCameraInfoAdapter(): UseConfig
}

interface PlaneData {
    fun getRowStride(): Int

    fun getPixelStride(): Int

    fun getBuffer(): ByteBuffer?
}

interface ImageAvailableListener {
    fun onImageAvailable(reader: imaging.ImageReaderSurface)
}
