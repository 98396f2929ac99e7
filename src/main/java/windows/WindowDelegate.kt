/*
 * Holds a window, and closes a given menu model by calling its close.
 */
package windows

import android.view.Window
import menus.MenuModel

class WindowDelegate(val window: Window) {
    fun closeActionMenu(menu: MenuModel) {
        menu.close()
    }
}
