/*
 * An empty store event, and a listener for integer status codes and frame-drop codes.
 */
package events

class StoreEvent

interface IntEventListener {
    fun onStatusChanged(status: Int)

    fun onFrameDropped(errorCode: Int)
}
