/*
 * Pairs a menu with a callback that may be null and can be replaced later.
 */
package widget

import menu.MenuCallback
import menu.MenuItem

class MenuHost(val menu: MenuItem, var callback: MenuCallback?)
