/*
 * Wraps one untyped delegate, and each method casts it to the type that method needs: a sorted
 * change map, a state holder, a content-info builder, a menu host, a fragment, a transaction
 * runner or a clip wrapper, depending on the constructor used. The int constructor makes a plain
 * object for 7, a state holder starting at InitialState.DEFAULT for 8 and an empty sorted change
 * map for any other value. The other constructors supply a content-info builder or a clip wrapper.
 * Calling a method whose cast does not match the delegate throws ClassCastException, so each
 * instance works only with the methods for its delegate.
 */
package app.camera

import android.content.ClipData
import android.content.ClipDescription
import android.hardware.camera2.CameraCharacteristics
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import java.util.TreeMap
import support.ContentInfoApi
import app.bridge.ContentInfoImpl
import menu.ActionMenuItem
import menu.MenuCallback
import menu.MenuItem
import widget.MenuHost
import content.ContentInfoBuilder
import content.ContentInfoCompat
import local.LocalTask
import local.TransactionRunner
import model.ItemKey
import clip.ClipDataWrapper
import ui.StateFragment
import ui.StateListener
import connection.ConnectionState
import connection.ErrorState
import connection.IdleState
import connection.InitialState
import connection.LoadingState
import compat.CameraProperties
import dynamicrange.ProfilesWrapper
import dynamicrange.StandardDynamicRange
import preconditions.Preconditions
import flow.MutableStateHolder
import flowinternal.EmptyValue
import dispatch.IndexedTask

/**
 * delegate is set once at construction and its runtime type decides which methods below can run.
 */
open class TaskHolder(val delegate: Any) :
    MenuCallback,
    ContentInfoBuilder,
    LocalTask,
    StateListener {

    /**
     * For example, kind 0 gives an empty TreeMap, which only mergeChange can use.
     */
    constructor(kind: Int) : this(
        when (kind) {
            7 -> Any()
            8 -> MutableStateHolder(InitialState.DEFAULT)
            else -> TreeMap<ItemKey, ChangeRecord>()
        },
    )

    // Folds a new change into the pending change recorded for the same key.
    fun mergeChange(newChangedItem: ChangeRecord) {
        // Being a TreeMap, the map keeps keys in ItemKey sort order.
        val newItemKey = newChangedItem.info.key
        val map = delegate as TreeMap<ItemKey, ChangeRecord>

        // The first change for a key is stored as it is and the method returns.
        val oldChangedItem = map[newItemKey] ?: run {
            map[newItemKey] = newChangedItem
            return
        }

        val newChange = newChangedItem.type
        val oldChange = oldChangedItem.type
        // Branches are tried top to bottom and the first match wins: MODIFIED after METADATA takes
        // the first branch and stores the new record whole, while METADATA after ADDED takes the
        // second and keeps ADDED with the new info.
        when {
            newChange != ChangeType.ADDED && oldChange == ChangeType.METADATA -> {
                map[newItemKey] = newChangedItem
            }
            newChange == ChangeType.METADATA && oldChange != ChangeType.REMOVED -> {
                map[newItemKey] = ChangeRecord(oldChange, newChangedItem.info)
            }
            // MODIFIED after MODIFIED stays MODIFIED, carrying the latest info.
            newChange == ChangeType.MODIFIED && oldChange == ChangeType.MODIFIED -> {
                map[newItemKey] = ChangeRecord(ChangeType.MODIFIED, newChangedItem.info)
            }
            newChange == ChangeType.MODIFIED && oldChange == ChangeType.ADDED -> {
                // we keep the ADDED change, but update the info
                map[newItemKey] = ChangeRecord(ChangeType.ADDED, newChangedItem.info)
            }
            newChange == ChangeType.REMOVED && oldChange == ChangeType.ADDED -> {
                // the item was added and removed again, it's like it never happened
                map.remove(newItemKey)
            }
            newChange == ChangeType.REMOVED && oldChange == ChangeType.MODIFIED -> {
                // This is the only branch that keeps the older info instead of the newer.
                map[newItemKey] = ChangeRecord(ChangeType.REMOVED, oldChangedItem.info)
            }
            newChange == ChangeType.ADDED && oldChange == ChangeType.REMOVED -> {
                // an item added again after its removal counts as modified
                map[newItemKey] = ChangeRecord(ChangeType.MODIFIED, newChangedItem.info)
            }
            else -> {
                // Any other pair, such as ADDED after ADDED, ends here and throws.
                org.slf4j.helpers.j_2.m("Unsupported combination of changes %s after %s", newChange, oldChange)
                throw NullPointerException()
            }
        }
    }

    /**
     * An ActionMenuItem first closes the whole menu tree from its root; the host's callback, if
     * set, is told in either case.
     */
    override fun onCloseMenu(menuItem: MenuItem, isChecked: Boolean) {
        if (menuItem is ActionMenuItem) {
            menuItem.parentMenu.rootMenu().close(false)
        }
        val menuPresenter = (delegate as MenuHost).callback
        menuPresenter?.onCloseMenu(menuItem, isChecked)
    }

    /**
     * The platform ContentInfo is built and then wrapped twice to return the compat type.
     */
    override fun build(): ContentInfoCompat {
        return ContentInfoCompat(
            ContentInfoImpl((delegate as ContentInfo.Builder).build()),
        )
    }

    /**
     * These setters forward to ContentInfoApi, so they work only when the delegate is a
     * ContentInfo.Builder.
     */
    override fun setExtras(extras: Bundle) {
        ContentInfoApi.setExtras((delegate as ContentInfo.Builder), extras)
    }

    override fun setLinkUri(linkUri: Uri?) {
        ContentInfoApi.setLinkUri((delegate as ContentInfo.Builder), linkUri)
    }

    override fun setFlags(flags: Int) {
        ContentInfoApi.setFlags((delegate as ContentInfo.Builder), flags)
    }

    val state: ConnectionState
        get() = (delegate as MutableStateHolder).currentValue() as ConnectionState

    fun setRefreshing(value: Boolean) {
        val fragment = delegate as StateFragment
        // The new value is reported to the fragment's changeListener under its own stateKey.
        fragment.changeListener.onChanged(fragment.stateKey, value)
    }

    // Retries until the new state is swapped in without a concurrent change in between.
    fun updateState(newState: ConnectionState) {
        // Idle or initial state is replaced outright, a LoadingState only by a strictly higher
        // priority, and an ErrorState never. From loading with priority 2, a new priority 3 wins
        // and a new priority 2 keeps the old state.
        do {
            val holder = delegate as MutableStateHolder
            val oldState = holder.currentValue() as ConnectionState?

            val nextState = if (oldState is IdleState || oldState == InitialState.DEFAULT) {
                newState
            } else if (oldState is LoadingState) {
                newState.takeIf { it.priority > oldState.priority } ?: oldState
            } else if (oldState is ErrorState) {
                oldState
            } else {
                // Any other current value, null included, throws before any swap is tried.
                throw NoWhenBranchMatchedException()
            }
        } while (!holder.compareAndSet(
                oldState ?: EmptyValue.NULL_MARKER,
                nextState ?: EmptyValue.NULL_MARKER,
            )
        )
    }

    override fun onOpenSubMenu(menuItem: MenuItem): Boolean {
        // Opening the host's own menu as a submenu is refused; otherwise the callback decides, and
        // with no callback the answer is false.
        if (menuItem === (delegate as MenuHost).menu) {
            return false
        }
        val menuPresenter = (delegate as MenuHost).callback
        return if (menuPresenter != null) {
            menuPresenter.onOpenSubMenu(menuItem)
        } else {
            false
        }
    }

    /**
     * The transaction is labelled "build overlays" and gets an IndexedTask built with this holder
     * and 15.
     */
    override fun run() {
        (delegate as TransactionRunner).runTransaction(
            "build overlays",
            IndexedTask(this, 15),
        )
    }

    constructor(clip: ClipData, flag: Int) : this(ContentInfoApi.newBuilder(clip, flag))

    /**
     * API 25 and above use ClipDataWrapper, and older versions pass the same three values to the
     * other wrapper.
     */
    constructor(uri: Uri?, description: ClipDescription?, linkUri: Uri?) : this(
        if (Build.VERSION.SDK_INT >= 25) {
            ClipDataWrapper(uri, description, linkUri)
        } else {
            com.it_nomads.fluttersecurestorage.ciphers.d_2(uri, description, linkUri)
        },
    )

    companion object {
        @JvmStatic
        fun fromCameraCharacteristics(cameraProperties: CameraProperties): TaskHolder {
            // On API 33 and above, present profiles are wrapped in a ProfilesWrapper; a null
            // profile value or an older API yields StandardDynamicRange.DEFAULT.
            val capabilitiesWrapper = if (Build.VERSION.SDK_INT >= 33) {
                val dynamicRangeProfiles =
                    cameraProperties.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES)
                dynamicRangeProfiles?.let {
                    // Inside this branch the API check always passes, since the enclosing
                    // condition already requires 33.
                    Preconditions.checkState(
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                        Build.VERSION.SDK_INT >= 33,
                    )
                    TaskHolder(ProfilesWrapper(it))
                }
            } else {
                null
            }

            return capabilitiesWrapper ?: StandardDynamicRange.DEFAULT
        }
    }
}
