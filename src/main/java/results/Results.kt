/*
 * An activity's result code with an optional intent, and a callback that takes an untyped result.
 */
package results

import android.content.Intent

class ActivityOutcome(val resultCode: Int, val data: Intent?)

interface OutcomeCallback {
    fun onActivityResult(activityResult: Any?)
}
