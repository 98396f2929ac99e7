/*
 * Keeps records of launched fragments, each a who and a request code, in an ArrayDeque, and looks
 * up added fragments by who, returning null when none matches.
 */
package fragments

import android.app.Fragment
import java.util.ArrayDeque

class LaunchedFragmentRecord(val who: String, val requestCode: Int)

class FragmentRegistry {
    val launchedFragments = ArrayDeque<LaunchedFragmentRecord>()
    val fragmentStore = FragmentStore()

    /** The added fragments by their who. */
    class FragmentStore {
        val fragments = HashMap<String, Fragment>()

        fun findByWho(who: String): Fragment? = fragments[who]
    }
}
