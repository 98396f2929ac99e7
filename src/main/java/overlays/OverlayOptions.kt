/*
 * Mutable overlay settings that start at opacity 1, transparency 0, enabled and visible.
 */
package overlays

class OverlayOptions {
    var opacity = 1f
    var transparency = 0f
    var enabledFlag = true
    var visible = true
}
