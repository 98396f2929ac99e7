/*
 * A builder contract for compat content info, and the compat class that wraps a ContentInfoImpl.
 */
package content

import android.net.Uri
import android.os.Bundle
import app.bridge.ContentInfoImpl

interface ContentInfoBuilder {
    fun build(): ContentInfoCompat

    fun setExtras(extras: Bundle)

    fun setLinkUri(linkUri: Uri?)

    fun setFlags(flags: Int)
}

class ContentInfoCompat(val impl: ContentInfoImpl)
