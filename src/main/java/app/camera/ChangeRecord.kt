/*
 * One item change: the kind of change and the info that carries the item's key.
 */
package app.camera

import model.ItemKey

enum class ChangeType { ADDED, REMOVED, MODIFIED, METADATA }

class ItemInfo(val key: ItemKey)

class ChangeRecord(val type: ChangeType, val info: ItemInfo)
