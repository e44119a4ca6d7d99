/*
 * Sizes a frame to the largest box of a fixed width-to-height ratio that fits the offered space,
 * and passes that exact size down to FrameLayout.
 */
package kr.co.daltezo.exifcamera

import android.content.Context
import android.widget.FrameLayout
import kotlin.math.min

class PhotoFrame(context: Context, private val ratio: Float) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        val height = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        // For example, 1080x1920 with ratio 0.75 gives min(1080, 1440) = 1080 wide and 1440 high.
        val targetWidth = min(width, height * ratio).toInt()
        val targetHeight = (targetWidth / ratio).toInt()
        // Each side is at least 1, so an offered size of 0 still measures non-zero.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(targetWidth.coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(targetHeight.coerceAtLeast(1), MeasureSpec.EXACTLY)
        )
    }
}
