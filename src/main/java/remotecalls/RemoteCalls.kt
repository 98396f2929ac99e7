/*
 * Blocking binder calls and their callbacks. RemoteStub sends a parcel and waits for the reply,
 * ResultCallbackStub completes a task when it is called back, and RequestData writes its payload
 * as a single string.
 */
package remotecalls

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import clientcalls.ServiceClient
import clientcalls.ServiceStub
import com.google.android.gms.tasks.TaskCompletionSource

class RemoteApi

class RemoteClient(service: RemoteStub) : ServiceClient(service)

class RemoteStub(remote: IBinder, descriptor: String) : ServiceStub(remote, descriptor) {
    /** Sends data and waits for the reply, rethrowing an exception the service wrote. */
    fun zac(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            asBinder().transact(code, data, reply, 0)
            // When readException throws, the finally block still recycles both parcels, so data
            // cannot be used after zac in either case.
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

class RequestData(val payload: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(payload)
    }
}

/** The binder the remote side calls back on; its first call completes the task. */
class ResultCallbackStub(val kind: Int, private val source: TaskCompletionSource<Void?>) : Binder(), IInterface {
    override fun asBinder() = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        // trySetResult leaves a task that has already completed untouched, so repeated callbacks
        // still return true without throwing.
        source.trySetResult(null)
        return true
    }
}
