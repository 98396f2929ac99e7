/*
 * A menu's root is found by following parents until a plain MenuItem returns itself, so for a
 * submenu two levels below m, rootMenu returns m.
 */
package menu

/** A menu. Closing it marks it closed. */
open class MenuItem {
    var closed = false

    open fun rootMenu(): MenuItem = this

    fun close(allMenusAreClosing: Boolean) {
        closed = true
    }
}

/** A submenu: its root is the root of the menu it opens from. */
class ActionMenuItem(val parentMenu: MenuItem) : MenuItem() {
    override fun rootMenu(): MenuItem = parentMenu.rootMenu()
}

interface MenuCallback {
    fun onCloseMenu(menuItem: MenuItem, isChecked: Boolean)

    fun onOpenSubMenu(menuItem: MenuItem): Boolean
}
