/*
 * Receives layout information as an untyped value each time a layout change is reported.
 */
package layoutinfo

interface LayoutCallback {
    fun onLayoutChanged(info: Any?)
}
