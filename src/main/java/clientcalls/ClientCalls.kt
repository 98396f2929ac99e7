/*
 * Binder client plumbing. A client exposes its stub, and the stub builds request parcels that
 * begin with the interface token, then sends them one way.
 */
package clientcalls

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

open class ServiceClient(private val service: ServiceStub) {
    fun getService(): ServiceStub = service
}

/** Calls a remote service through its binder. */
open class ServiceStub(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder() = remote

    /** A parcel that starts with the service's interface token. */
    fun zaa(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Sends data one way, with no reply. */
    fun zad(code: Int, data: Parcel) {
        try {
            // The data parcel is recycled even when transact throws, so callers must not touch it
            // after zad returns.
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}
