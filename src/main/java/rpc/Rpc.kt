/*
 * Header handling. HeaderSet stores names and values as ISO-8859-1 bytes, and get decodes them,
 * matches names exactly, case included, and parses the last matching value with the key's
 * marshaller. A header "Date" never matches a key named "date".
 */
package rpc

/** Turns a header's ASCII text into its value. */
fun interface AsciiMarshaller {
    fun parse(serialized: String): Any?
}

class AsciiHeaderKey(val name: String, val marshaller: AsciiMarshaller)

/** Headers as name and value bytes, in arrival order. */
class HeaderSet(vararg headers: Pair<String, String>) {
    /**
     * ISO-8859-1 maps each char below 256 to one byte, so ASCII round-trips unchanged; chars
     * outside that range are encoded as ?.
     */
    private val entries = headers.map { (name, value) -> name.toByteArray(Charsets.ISO_8859_1) to value.toByteArray(Charsets.ISO_8859_1) }

    val count: Int get() = entries.size

    fun nameAt(index: Int): ByteArray = entries[index].first

    /** The last value under the key's name, or null. */
    fun get(key: AsciiHeaderKey): Any? = entries.lastOrNull { String(it.first, Charsets.ISO_8859_1) == key.name }
        ?.let { key.marshaller.parse(String(it.second, Charsets.ISO_8859_1)) }

    companion object {
        @JvmField
        val ASCII_MARSHALLER = AsciiMarshaller { it }
    }
}

data class CallStatus(val code: Int, val description: String? = null) {
    /**
     * Only code 0 counts as OK; RemoteStream.close raises its backoff for any other code.
     */
    fun isOk() = code == 0
}
