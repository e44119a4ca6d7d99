/*
 * Turns single-finger touches on a StampView into new stamp Options for position, scale and
 * colors, and hands them to a callback instead of writing them to the view. attachInteractive
 * installs a Controller as the touch listener. On each ACTION_DOWN the Controller decides whether
 * the touch grabbed a corner handle (resize) or the stamp's inside (move), and later MOVE events
 * become Options passed to changed. A GestureDetector runs only during an active gesture and adds
 * a double-tap colour cycle and a long-press reset dialog. resized holds the corner math that
 * keeps the aspect ratio.
 */
package kr.co.daltezo.exifcamera

import android.app.AlertDialog
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object StampDrag {
    /**
     * Callers of this variant get only stampX and stampY; scale and colour changes made by the
     * controller are not passed on.
     */
    fun attach(view: StampView, enabled: () -> Boolean, changed: (Float, Float) -> Unit) {
        attachInteractive(view, enabled) { changed(it.stampX, it.stampY) }
    }

    fun attachInteractive(view: StampView, enabled: () -> Boolean, changed: (Options) -> Unit) {
        val controller = Controller(view, enabled, changed)
        view.contentDescription = "EXIF를 눌러 선택, 네 모서리로 비율 유지 크기 조절, 안쪽을 끌어 이동, 두 번 눌러 색상 변경"
        // The listener returns true even when the controller ignores the touch, so the view keeps
        // getting the rest of the gesture; performClick on ACTION_UP keeps the standard click
        // handling.
        view.setOnTouchListener { touched, e ->
            controller.onTouch(e)
            if (e.actionMasked == MotionEvent.ACTION_UP) touched.performClick()
            true
        }
    }

    /**
     * Moves add to view.options on every event, so the changed callback must write the new Options
     * back into the view before the next MOVE arrives.
     */
    class Controller(
        private val view: StampView,
        private val enabled: () -> Boolean,
        private val changed: (Options) -> Unit,
    ) {
        private var active = false
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        /**
         * -1 means moving; 0..3 pick the top-left, top-right, bottom-left or bottom-right handle.
         */
        private var corner = -1
        /**
         * Snapshot taken at ACTION_DOWN, so each resize step is measured from the starting
         * rectangle rather than added onto the last step.
         */
        private var start = RectF()
        private var startScale = 1f
        private val taps = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep tracking, which it needs to report
            // double taps and long presses.
            override fun onDown(e: MotionEvent) = true
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (!enabled() || !view.bounds.contains(e.x, e.y)) return false
                // The common options are read from Prefs again on every double tap.
                changed(StampPalette.next(view.options, Prefs(view.context).options()))
                view.handlesSelected = true
                view.invalidate()
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                if (!enabled() || !view.bounds.contains(e.x, e.y)) return
                // Ending the gesture first stops a finger that stays down after the long press
                // from going on to drag or resize.
                cancelGesture()
                AlertDialog.Builder(view.context)
                    .setTitle("EXIF 워터마크")
                    .setItems(arrayOf<CharSequence>("위치·크기 복원", "공통 색상으로 복원")) { _, choice ->
                        if (choice == 0) changed(view.options.copy(stampX = 0f, stampY = 1f, stampScale = 1f))
                        else {
                            val common = Prefs(view.context).options()
                            changed(
                                view.options.copy(
                                    color = common.color,
                                    background = common.background,
                                    backgroundColor = common.backgroundColor,
                                )
                            )
                        }
                    }
                    .setNegativeButton("닫기", null)
                    .show()
            }
        })

        fun cancelGesture() {
            active = false
            corner = -1
            // A synthetic ACTION_CANCEL makes the detector drop any pending double-tap or
            // long-press detection.
            val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
            taps.onTouchEvent(event)
            event.recycle()
        }

        fun onTouch(e: MotionEvent): Boolean {
            // A second finger or a disabled state ends the gesture at once. The listener still
            // consumes the event.
            if (!enabled() || e.pointerCount > 1) {
                cancelGesture()
                return false
            }
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                corner = -1
                // Handles are hit-tested only while they are already shown, so a first touch on an
                // unselected stamp selects it instead of resizing it. At density 3 the 24 dp
                // radius is 72 px.
                if (view.handlesSelected && !view.bounds.isEmpty) {
                    val touchRadius = 24f * view.resources.displayMetrics.density
                    val points = listOf(
                        view.bounds.left to view.bounds.top,
                        view.bounds.right to view.bounds.top,
                        view.bounds.left to view.bounds.bottom,
                        view.bounds.right to view.bounds.bottom,
                    )
                    fun distance(point: Pair<Float, Float>) =
                        hypot(e.x - point.first, e.y - point.second)
                    // 가장 가까운 모서리가 터치 반경 안에 있을 때만 크기 조절 핸들로 잡는다.
                    corner = points.indices.minByOrNull { distance(points[it]) }
                        ?.takeIf { distance(points[it]) <= touchRadius } ?: -1
                }
                // A touch that misses both the handles and the stamp clears the selection and
                // ignores the rest of the gesture.
                active = corner >= 0 || view.bounds.contains(e.x, e.y)
                view.handlesSelected = active
                view.invalidate()
                downX = e.x
                downY = e.y
                lastX = e.x
                lastY = e.y
                start = RectF(view.bounds)
                // Scale is recovered from the drawn width, taking 0.44 × view width as the width
                // at scale 1. For example, a 1080 px view and a 475 px stamp give about 1.0. The
                // 0.001 floor keeps the divisions in resized away from zero.
                startScale = (start.width() / (view.width * 0.44f)).coerceAtLeast(0.001f)
            }
            if (!active) return false
            // Only active gestures reach the detector, so taps outside the stamp never trigger a
            // colour change or the dialog.
            taps.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (corner >= 0) {
                        // Resizing uses the total offset from ACTION_DOWN against the snapshot,
                        // and returns early so the move code below does not also run.
                        val resized = StampDrag.resized(
                            start,
                            startScale,
                            corner,
                            e.x - downX,
                            e.y - downY,
                            view.width.toFloat(),
                            view.height.toFloat(),
                        )
                        changed(
                            view.options.copy(
                                stampX = resized.stampX,
                                stampY = resized.stampY,
                                stampScale = resized.stampScale,
                            )
                        )
                        return true
                    }
                    // The pixel offset is divided by the free travel range, which matches the
                    // mapping in resized. For example, in a 1000×2000 view the margin is 25; a 400
                    // px wide stamp leaves 550 px, so a 55 px drag adds 0.1. max(1f, …) avoids a
                    // zero or negative divisor when the stamp fills the view.
                    val margin = min(view.width, view.height) * 0.025f
                    val x = view.options.stampX +
                        (e.x - lastX) / max(1f, view.width - margin * 2f - view.bounds.width())
                    val y = view.options.stampY +
                        (e.y - lastY) / max(1f, view.height - margin * 2f - view.bounds.height())
                    changed(view.options.copy(stampX = x.coerceIn(0f, 1f), stampY = y.coerceIn(0f, 1f)))
                    lastX = e.x
                    lastY = e.y
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                -> {
                    // handlesSelected stays true here, so the stamp remains selected until a later
                    // ACTION_DOWN misses it.
                    active = false
                    corner = -1
                }
            }
            return true
        }
    }

    fun resized(
        start: RectF,
        scale: Float,
        corner: Int,
        dx: Float,
        dy: Float,
        w: Float,
        h: Float,
    ): Options {
        // 잡은 모서리의 반대쪽을 고정하고, 드래그를 대각선 방향으로 투영해 비율을 유지한 채 배율을 정한다.
        val xSign = if (corner == 0 || corner == 2) -1f else 1f
        val ySign = if (corner < 2) -1f else 1f
        val fixedX = if (xSign < 0f) start.right else start.left
        val fixedY = if (ySign < 0f) start.bottom else start.top
        val baseWidth = start.width() / scale
        val baseHeight = start.height() / scale
        val margin = min(w, h) * 0.025f
        // Dividing by the squared diagonal gives the scale change. For example, with a 200×100
        // base and corner 3 dragged by (50, 25), the result is 12500 / 50000 = +0.25.
        val projected = xSign * baseWidth * dx + ySign * baseHeight * dy
        val rawScale = scale + projected / max(
            1f,
            baseWidth * baseWidth + baseHeight * baseHeight,
        )
        // fit is the largest scale at which the growing edges stay inside the margin from the view
        // edges.
        val fit = minOf(
            (if (xSign > 0f) w - margin - fixedX else fixedX - margin) / baseWidth,
            (if (ySign > 0f) h - margin - fixedY else fixedY - margin) / baseHeight,
        )
        // The upper bound is raised to at least 0.4 because coerceIn throws when max < min. When
        // fit is below 0.4, the stamp keeps scale 0.4 even though it then crosses the margin.
        val newScale = rawScale.coerceIn(0.4f, min(2.15f, fit).coerceAtLeast(0.4f))
        val width = baseWidth * newScale
        val height = baseHeight * newScale
        // The edges are rebuilt from the fixed corner, so the opposite corner stays in place while
        // the size changes.
        val left = if (xSign < 0f) fixedX - width else fixedX
        val top = if (ySign < 0f) fixedY - height else fixedY
        // Only these three fields carry results; onTouch copies just them into view.options, so
        // the other defaults here are never used.
        return Options(
            stampX = ((left - margin) / max(1f, w - margin * 2f - width)).coerceIn(0f, 1f),
            stampY = ((top - margin) / max(1f, h - margin * 2f - height)).coerceIn(0f, 1f),
            stampScale = newScale,
        )
    }
}
