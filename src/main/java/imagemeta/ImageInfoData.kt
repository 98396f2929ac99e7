/*
 * Image metadata: an optional tag, a tag collection and a timestamp.
 */
package imagemeta

import camerabase.TagCollection

class ImageInfoData(val tag: Any?, val tags: TagCollection, val timestamp: Long)
