/*
 * Draws a shutter icon, a near-white outlined ring around a smaller filled disc, centered and
 * sized from the shorter side of the bounds. Alpha and color filter both go into the one Paint and
 * trigger a redraw.
 */
package kr.co.daltezo.exifcamera

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class ShutterDrawable : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        // For 100×80 bounds the radius is 28.8, the stroke about 1.58 and the inner disc about
        // 23.6.
        val radius = minOf(bounds.width(), bounds.height()) * 0.36f
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()

        // The color is rebuilt with the paint's current alpha, so a value set through setAlpha
        // survives this assignment.
        p.color = Color.argb(p.alpha, 240, 242, 246)
        p.style = Paint.Style.STROKE
        p.strokeWidth = radius * 0.055f
        canvas.drawCircle(cx, cy, radius, p)

        p.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, radius * 0.82f, p)
    }

    override fun setAlpha(alpha: Int) {
        p.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        p.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
