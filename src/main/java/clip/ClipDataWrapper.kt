/*
 * Builds an InputContentInfo at once; a null uri or description throws at construction, while
 * linkUri may be null.
 */
package clip

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class ClipDataWrapper(uri: Uri?, description: ClipDescription?, linkUri: Uri?) {
    val info = InputContentInfo(uri!!, description!!, linkUri)
}
