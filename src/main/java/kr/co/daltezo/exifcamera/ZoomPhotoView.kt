/*
 * Shows a drawable fitted inside the view and lets the user pinch-zoom between 1x and 6x, drag
 * while zoomed, double-tap to toggle 1x and 2x, and swipe horizontally at 1x to fire onSwipe.
 * Every touch event goes to both detectors and then to the drag and swipe logic. Each gesture
 * changes zoom and the offsets, which are measured from the centred position, and then calls
 * render(). render() clamps the offsets and rebuilds the image matrix.
 */
package kr.co.daltezo.exifcamera

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.abs

class ZoomPhotoView(c: Context) : ImageView(c) {
    private val transform = Matrix()
    private var zoom = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var swipeAllowed = false
    var onSwipe: ((Int) -> Unit)? = null

    private val pinch = ScaleGestureDetector(c, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val old = zoom
            zoom = (zoom * d.scaleFactor).coerceIn(1f, 6f)
            val k = zoom / old
            // Keeps the image point under the pinch focus fixed. For example, going from zoom 1 to
            // 2 with the focus 100px right of centre and offset 0 gives (0-100)*2+100 = -100. When
            // zoom is already clamped, k is 1 and the offset is unchanged.
            offsetX = (offsetX - d.focusX + width / 2f) * k + d.focusX - width / 2f
            offsetY = (offsetY - d.focusY + height / 2f) * k + d.focusY - height / 2f
            render(); return true
        }
    })

    private val taps = GestureDetector(c, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Any zoom above 1, such as 3, returns to 1.
            zoom = if (zoom > 1f) 1f else 2f
            offsetX = 0f; offsetY = 0f
            render(); return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
        contentDescription = "두 손가락 확대·축소, 확대 후 끌기, 두 번 눌러 원래 크기"
    }

    override fun setImageDrawable(d: Drawable?) {
        super.setImageDrawable(d)
        zoom = 1f
        offsetX = 0f
        offsetY = 0f
        // Before layout the width is 0, and onSizeChanged renders once a size is known.
        if (width > 0) render()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        render()
    }

    private fun render() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        // This is the fit-inside scale. A 2000x2000 image in a 1000x500 view gives min(0.5, 0.25)
        // = 0.25.
        val base = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        val scale = base * zoom
        val drawnW = d.intrinsicWidth * scale
        val drawnH = d.intrinsicHeight * scale
        // This is half the overflow, or 0 when the image is narrower than the view, which pins it
        // to the centre. In that example at zoom 2, the drawn size is 1000x1000, so maxX is 0 and
        // maxY is 250.
        val maxX = maxOf(0f, (drawnW - width) / 2f)
        val maxY = maxOf(0f, (drawnH - height) / 2f)
        offsetX = offsetX.coerceIn(-maxX, maxX)
        offsetY = offsetY.coerceIn(-maxY, maxY)
        transform.reset()
        transform.setScale(scale, scale)
        transform.postTranslate(
            (width - drawnW) / 2f + offsetX,
            (height - drawnH) / 2f + offsetY
        )
        imageMatrix = transform
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = e.x
            downY = e.y
            // A swipe counts only if the gesture starts at base zoom. The 1.001 allows for float
            // drift.
            swipeAllowed = zoom <= 1.001f
        }
        // Once a second finger touches, swiping stays disabled until the next down.
        if (e.pointerCount > 1) swipeAllowed = false
        pinch.onTouchEvent(e)
        taps.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_MOVE && e.pointerCount == 1 && !pinch.isInProgress) {
            // single-finger drag follows the finger; render() clamps the offset
            offsetX += e.x - lastX
            offsetY += e.y - lastY
            render()
        }
        if (e.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // When pointer 0 lifts, tracking moves to pointer 1 so the next move does not jump.
            val keep = if (e.actionIndex == 0) 1 else 0
            lastX = e.getX(keep); lastY = e.getY(keep)
        } else {
            lastX = e.x; lastY = e.y
        }
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            val dx = e.x - downX
            val dy = e.y - downY
            // At width 1080 and density 3, this is max(144, 172.8) = 172.8px.
            val threshold = maxOf(48f * resources.displayMetrics.density, width * 0.16f)
            // The swipe must be mostly horizontal. A leftward swipe sends 1 and a rightward one
            // sends -1.
            if (swipeAllowed && zoom <= 1.001f && abs(dx) > threshold && abs(dx) > abs(dy) * 1.5f) {
                onSwipe?.invoke(if (dx < 0) 1 else -1)
            }
            // This runs on every lift, including after drags and swipes.
            performClick()
            swipeAllowed = false
        }
        if (e.actionMasked == MotionEvent.ACTION_CANCEL) swipeAllowed = false
        // Always consuming keeps later events of the gesture coming to this view.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
