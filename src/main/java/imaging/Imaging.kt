/*
 * Image reading types. CompositeSource implements the reader contract over a platform ImageReader
 * and holds the most recently acquired Image until releaseImage closes it. ImageFrame exposes an
 * Image's size and an info object that holds only the timestamp, and SizedImageFrame reports a
 * size and info given to it over the same image. ImageWriterHolder pairs a writer with an atomic
 * active flag.
 */
package imaging

import android.media.Image
import android.media.ImageReader
import android.media.ImageWriter
import android.util.Size
import android.view.Surface
import camerabase.ImageAvailableListener
import camerabase.TagCollection
import imagemeta.ImageInfoData
import internals.ImageInfoWrapper
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** The members of an image reader. */
interface ImageReaderSurface {
    fun getWidth(): Int
    fun getHeight(): Int
    fun getFormat(): Int
    fun getSurface(): Surface?
    fun getTimestamp(): Int
    fun setImageListener(listener: ImageAvailableListener, executor: Executor)
    fun acquireNextImage(): ImageFrame?
    fun acquireLatestImage(): ImageFrame?
    fun releaseImage()
    fun close()
}

/**
 * Serves two roles. Made from a matrix and bounds, it is a caret transform: addPoint maps a point by
 * the 4x4 column-major matrix and widens bounds [minX, maxX, minY, maxY] to hold it. Made from an
 * ImageReader, it is an image source over that reader.
 */
class CompositeSource private constructor(
    private val isAffine: Boolean,
    private val matrix: DoubleArray,
    private val bounds: DoubleArray,
    private val reader: ImageReader?,
) : ImageReaderSurface {
    // The image last acquired, until released.
    private var last: Image? = null

    /**
     * With no reader, only addPoint may be used: every ImageReaderSurface member dereferences
     * reader with !! and throws.
     */
    constructor(isAffine: Boolean, matrix: DoubleArray, bounds: DoubleArray) : this(isAffine, matrix, bounds, null)

    constructor(reader: ImageReader) : this(true, DoubleArray(16), DoubleArray(4), reader)

    fun addPoint(x: Double, y: Double) {
        // The matrix is column-major: x scales column 0, y scales column 1, and entries 12 and 13
        // add the translation. For example, the identity matrix with matrix[12] = 5 maps (1, 2) to
        // (6, 2).
        var tx = matrix[0] * x + matrix[4] * y + matrix[12]
        var ty = matrix[1] * x + matrix[5] * y + matrix[13]
        // A projective matrix divides by w, taken from row 3: with w = 2, (6, 2) becomes (3, 1).
        // With w = 0 the result is infinite or NaN, and Math.min and Math.max carry a NaN into the
        // bounds.
        if (!isAffine) {
            val w = matrix[3] * x + matrix[7] * y + matrix[15]
            tx /= w
            ty /= w
        }
        // Bounds only ever widen, so their starting values stay inside the box: starting from [0,
        // 0, 0, 0], the single point (6, 2) gives [0, 6, 0, 2].
        bounds[0] = minOf(bounds[0], tx)
        bounds[1] = maxOf(bounds[1], tx)
        bounds[2] = minOf(bounds[2], ty)
        bounds[3] = maxOf(bounds[3], ty)
    }

    override fun getWidth() = reader!!.width

    override fun getHeight() = reader!!.height

    override fun getFormat() = reader!!.imageFormat

    override fun getSurface(): Surface? = reader!!.surface

    /** The timestamp of the image last acquired, 0 when none is held. */
    override fun getTimestamp() = (last?.timestamp ?: 0L).toInt()

    override fun setImageListener(listener: ImageAvailableListener, executor: Executor) {
        // Each platform callback is re-dispatched through executor, and the listener gets this
        // CompositeSource rather than the platform reader, so its acquire calls pass through hold.
        reader!!.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(this) } }, null)
    }

    override fun acquireNextImage() = hold(reader!!.acquireNextImage())

    override fun acquireLatestImage() = hold(reader!!.acquireLatestImage())

    private fun hold(image: Image?): ImageFrame? {
        last = image
        // The frame and last share one Image, so releaseImage also closes the image inside the
        // returned frame.
        return image?.let(::ImageFrame)
    }

    override fun releaseImage() {
        last?.close()
        last = null
    }

    override fun close() {
        reader!!.close()
    }
}

open class ImageFrame(val image: Image) {
    open val width: Int get() = image.width
    open val height: Int get() = image.height

    open fun imageInfo() = ImageInfoWrapper(ImageInfoData(null, TagCollection.EMPTY, image.timestamp))
}

/**
 * Built on the Image of src, it answers width, height and imageInfo from size and info, which
 * bypasses any overrides in src: a 640x480 image given size 320x240 reports a width of 320.
 */
class SizedImageFrame(val src: ImageFrame, val size: Size, private val info: ImageInfoWrapper) : ImageFrame(src.image) {
    override val width: Int get() = size.width
    override val height: Int get() = size.height

    override fun imageInfo() = info
}

class PreviewUseCase

class ImageWriterHolder(var writer: ImageWriter?) {
    val active = AtomicBoolean(true)
}
