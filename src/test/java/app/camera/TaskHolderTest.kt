/*
 * Checks a holder class whose constructor chooses its role from the argument it is given. Each
 * test builds a fresh TaskHolder, drives one entry point and reads the outcome back. Many tests do
 * this by casting `delegate` to the object that constructor is expected to store. Those casts tie
 * the tests to each constructor's backing type, so changing that type breaks the reads even when
 * the behavior stays the same.
 */
package app.camera

import android.content.ClipData
import android.content.ClipDescription
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles
import android.net.Uri
import android.os.Bundle
import compat.CameraProperties
import connection.ErrorState
import connection.IdleState
import connection.InitialState
import connection.LoadingState
import dispatch.IndexedTask
import dynamicrange.ProfilesWrapper
import dynamicrange.StandardDynamicRange
import flow.MutableStateHolder
import flowinternal.EmptyValue
import local.TransactionRunner
import menu.ActionMenuItem
import menu.MenuCallback
import menu.MenuItem
import model.ItemKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadow.api.Shadow
import ui.StateFragment
import widget.MenuHost
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class TaskHolderTest {
    private val key = ItemKey("a")

    /**
     * Feeds the given changes for one key into a fresh holder, in order. Every ItemInfo shares
     * `key`, so all changes merge into a single entry. The distinct info instances are returned so
     * callers can tell, by identity, which change's info survived.
     */
    private fun merged(vararg types: ChangeType): Pair<TreeMap<ItemKey, ChangeRecord>, List<ItemInfo>> {
        val holder = TaskHolder(0)
        val infos = types.map { ItemInfo(key) }
        types.forEachIndexed { i, type -> holder.mergeChange(ChangeRecord(type, infos[i])) }
        // The holder exposes its storage only as `delegate`, so the map type is assumed here; the
        // cast is unchecked because generic arguments are erased.
        @Suppress("UNCHECKED_CAST")
        return holder.delegate as TreeMap<ItemKey, ChangeRecord> to infos
    }

    /**
     * Merges old and then new, and checks the resulting type plus which info was kept: index 0 is
     * old's, index 1 is new's.
     */
    private fun assertMerge(old: ChangeType, new: ChangeType, type: ChangeType, infoIndex: Int) {
        val (map, infos) = merged(old, new)
        assertEquals("$new after $old", type, map[key]!!.type)
        assertSame(infos[infoIndex], map[key]!!.info)
    }

    @Test
    fun mergeChangeFollowsTheRules() {
        // METADATA then MODIFIED gives MODIFIED with the newer info; ADDED absorbs a later
        // METADATA or MODIFIED, stays ADDED and still takes the newer info.
        assertMerge(ChangeType.METADATA, ChangeType.MODIFIED, ChangeType.MODIFIED, 1)
        assertMerge(ChangeType.ADDED, ChangeType.METADATA, ChangeType.ADDED, 1)
        assertMerge(ChangeType.MODIFIED, ChangeType.MODIFIED, ChangeType.MODIFIED, 1)
        assertMerge(ChangeType.ADDED, ChangeType.MODIFIED, ChangeType.ADDED, 1)
        // A removal keeps the info of the change it replaces, index 0, not its own.
        assertMerge(ChangeType.MODIFIED, ChangeType.REMOVED, ChangeType.REMOVED, 0)
        // REMOVED followed by ADDED becomes MODIFIED rather than ADDED.
        assertMerge(ChangeType.REMOVED, ChangeType.ADDED, ChangeType.MODIFIED, 1)
        // ADDED followed by REMOVED cancels out and leaves no entry for the key.
        assertTrue(merged(ChangeType.ADDED, ChangeType.REMOVED).first.isEmpty())
        // A second ADDED for the same key is rejected with an AssertionError whose message names
        // the new type first.
        val error = assertThrows(AssertionError::class.java) { merged(ChangeType.ADDED, ChangeType.ADDED) }
        assertEquals("Unsupported combination of changes ADDED after ADDED", error.message)
    }

    /**
     * Fake callback that records every item it is asked to close and accepts every submenu
     * request.
     */
    private class RecordingCallback : MenuCallback {
        val closed = ArrayList<MenuItem>()
        override fun onCloseMenu(menuItem: MenuItem, isChecked: Boolean) {
            closed.add(menuItem)
        }
        override fun onOpenSubMenu(menuItem: MenuItem) = true
    }

    @Test
    fun menuCallbacksReachTheRootAndTheHost() {
        val root = MenuItem()
        // Two wrapper levels sit above root, so a close must pass through both to reach it.
        val sub = ActionMenuItem(ActionMenuItem(root))
        val callback = RecordingCallback()
        val host = MenuHost(root, callback)
        // Closing the nested item marks root closed and hands the nested item itself, not root, to
        // the host's callback.
        TaskHolder(host).onCloseMenu(sub, true)
        assertTrue(root.closed)
        assertEquals(listOf<MenuItem>(sub), callback.closed)
        assertTrue(TaskHolder(host).onOpenSubMenu(sub))
        // Here opening is granted only for the wrapped item with a callback present; root itself,
        // and a host without a callback, both give false.
        assertFalse(TaskHolder(host).onOpenSubMenu(root))
        assertFalse(TaskHolder(MenuHost(root, null)).onOpenSubMenu(sub))
    }

    @Test
    fun buildsContentInfo() {
        val clip = ClipData.newPlainText("label", "text")
        // The Int given here comes back as info.source.
        val builder = TaskHolder(clip, 2)
        val extras = Bundle().apply { putString("k", "v") }
        val link = Uri.parse("https://example.com/a")
        builder.setExtras(extras)
        builder.setLinkUri(link)
        builder.setFlags(1)
        // Each value set on the builder reappears on the built info, and the clip is the same
        // instance.
        val info = builder.build().impl.info
        assertSame(clip, info.clip)
        assertEquals(2, info.source)
        assertEquals(1, info.flags)
        assertEquals(link, info.linkUri)
        assertEquals("v", info.extras!!.getString("k"))
    }

    @Test
    fun updateStateFollowsPriorities() {
        val holder = TaskHolder(8)
        assertSame(InitialState.DEFAULT, holder.state)
        // Trace from InitialState.DEFAULT: LoadingState(2) replaces it, a later IdleState(2) is
        // ignored, ErrorState(3) replaces the loading state, and LoadingState(9) is ignored once
        // an error is held, despite its larger number.
        val loading = LoadingState(2)
        holder.updateState(loading)
        assertSame(loading, holder.state)
        holder.updateState(IdleState(2))
        assertSame(loading, holder.state)
        val error = ErrorState(3)
        holder.updateState(error)
        assertSame(error, holder.state)
        holder.updateState(LoadingState(9))
        assertSame(error, holder.state)
        // From an idle state a later LoadingState is accepted.
        val idle = TaskHolder(8)
        idle.updateState(IdleState(0))
        val next = LoadingState(1)
        idle.updateState(next)
        assertSame(next, idle.state)

        // A forced value that is none of the state classes reaches no branch of updateState's
        // `when`, which throws NoWhenBranchMatchedException.
        val empty = TaskHolder(8)
        (empty.delegate as MutableStateHolder).compareAndSet(InitialState.DEFAULT, EmptyValue.NULL_MARKER)
        assertThrows(NoWhenBranchMatchedException::class.java) { empty.updateState(IdleState(0)) }
    }

    @Test
    fun setRefreshingTellsTheListener() {
        val seen = ArrayList<Pair<String, Boolean>>()
        val fragment = StateFragment("refresh", object : StateFragment.ChangeListener {
            override fun onChanged(key: String, value: Boolean) {
                seen.add(key to value)
            }
        })
        // The listener receives the fragment's own key together with the new value.
        TaskHolder(fragment).setRefreshing(true)
        assertEquals(listOf("refresh" to true), seen)
    }

    @Test
    fun runHandsTheWorkToTheTransaction() {
        val runs = ArrayList<Pair<String, Runnable>>()
        // Fake runner that records each transaction and runs its work at once, so the work's
        // effects happen inside run().
        val holder = TaskHolder(object : TransactionRunner {
            override fun runTransaction(name: String, work: Runnable) {
                runs.add(name to work)
                work.run()
            }
        })
        holder.run()
        // run() opens exactly one transaction, named "build overlays", whose work equals
        // IndexedTask(holder, 15).
        assertEquals(listOf("build overlays" to IndexedTask(holder, 15)), runs)
    }

    @Test
    fun wrapsInputContentInfo() {
        val uri = Uri.parse("content://media/image/1")
        val description = ClipDescription("image", arrayOf("image/png"))
        val wrapper = TaskHolder(uri, description, null).delegate as clip.ClipDataWrapper
        assertEquals(uri, wrapper.info.contentUri)
        assertSame(description, wrapper.info.description)
        // A file URI is refused with IllegalArgumentException during construction, while the
        // content URI above is wrapped along with the given description.
        assertThrows(IllegalArgumentException::class.java) { TaskHolder(Uri.parse("file:///a.png"), description, null) }
    }

    @Test
    fun fromCameraCharacteristicsReadsProfiles() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Without the profiles key, the shared StandardDynamicRange.DEFAULT instance is returned.
        assertSame(StandardDynamicRange.DEFAULT, TaskHolder.fromCameraCharacteristics(CameraProperties(characteristics)))
        val profiles = DynamicRangeProfiles(longArrayOf(DynamicRangeProfiles.HLG10, DynamicRangeProfiles.HLG10, 0))
        // The shadow sets the key on the same characteristics object, so the second lookup sees
        // it.
        Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            .set(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES, profiles)
        val holder = TaskHolder.fromCameraCharacteristics(CameraProperties(characteristics))
        // The result wraps the very profiles object stored in the characteristics.
        assertSame(profiles, (holder.delegate as ProfilesWrapper).profiles)
    }
}
