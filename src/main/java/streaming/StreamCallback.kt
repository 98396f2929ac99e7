/*
 * Binds a callback object to the one RemoteStream it serves, fixed at construction.
 */
package streaming

import remote.RemoteStream

class StreamCallback(val stream: RemoteStream)
