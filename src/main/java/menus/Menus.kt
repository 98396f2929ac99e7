/*
 * A menu model over the platform-internal MenuBuilder, a callback that opens or dismisses such
 * menus, and an authentication callback whose success carries a fingerprint CryptoObject that may
 * be null.
 */
package menus

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import com.android.internal.view.menu.MenuBuilder

class MenuModel(context: Context) : MenuBuilder(context)

interface MenuCallback {
    fun openMenu(menuItem: MenuModel): Boolean

    fun dismissMenu(menuItem: MenuModel, updateListView: Boolean)
}

interface AuthCallback {
    fun onAuthenticationError(errorCode: Int, message: CharSequence?)

    fun onAuthenticationSucceeded(crypto: FingerprintManager.CryptoObject?)

    fun onAuthenticationFailed()
}
