/*
 * Adapts platform fingerprint callbacks to AuthCallback. Errors and failures pass through
 * unchanged, and a success hands on only the result's crypto object, which is null when the result
 * or its crypto object is null.
 */
package fingerprint

import android.hardware.fingerprint.FingerprintManager
import menus.AuthCallback

class FingerprintCallbackAdapter(private val callback: AuthCallback) : FingerprintManager.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        callback.onAuthenticationError(errorCode, errString)
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
        callback.onAuthenticationSucceeded(result?.cryptoObject)
    }

    override fun onAuthenticationFailed() {
        callback.onAuthenticationFailed()
    }
}
