/*
 * Draws the stamp through Stamp.draw and stores the rectangle that call returns in bounds, which
 * StampDrag uses for hit tests and handle positions. The selection outline and handles are drawn
 * on top of that same rectangle.
 */
package kr.co.daltezo.exifcamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** [Stamp]로 워터마크를 그리고, 선택되면 테두리와 네 모서리 핸들을 표시한다. */
class StampView(c: Context) : View(c) {
    var record: Record = Record(null)
    var options: Options = Options()
    var logo: Bitmap? = null
    /**
     * bounds changes only in onDraw. It is empty before the first draw, and after an options
     * change it stays stale until the next draw.
     */
    var bounds: RectF = RectF()
        private set
    /**
     * StampDrag sets this and then calls invalidate so the change shows.
     */
    var handlesSelected = false

    override fun onDraw(canvas: Canvas) {
        bounds = Stamp.draw(canvas, width.toFloat(), height.toFloat(), record, options, logo)
        if (handlesSelected && !bounds.isEmpty) {
            val density = resources.displayMetrics.density
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                color = Color.rgb(245, 202, 119)
                style = Paint.Style.STROKE
                strokeWidth = 2f * density
            }
            canvas.drawRoundRect(bounds, 6f * density, 6f * density, paint)
            // The corner order matches StampDrag's indices 0..3.
            listOf(
                bounds.left to bounds.top,
                bounds.right to bounds.top,
                bounds.left to bounds.bottom,
                bounds.right to bounds.bottom,
            ).forEach { (x, y) ->
                paint.style = Paint.Style.FILL
                // Each 7 dp handle is drawn twice with the same paint: a white fill first, then a
                // dark outline.
                paint.color = Color.WHITE
                canvas.drawCircle(x, y, 7f * density, paint)
                paint.style = Paint.Style.STROKE
                paint.color = Color.rgb(49, 57, 70)
                canvas.drawCircle(x, y, 7f * density, paint)
            }
        }
    }
}
