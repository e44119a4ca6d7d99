/*
 * Draws a stamp box onto a canvas of the given width and height and returns the box's rectangle in
 * canvas coordinates. The box can hold time, date and weekday, the address text from
 * Policy.address, optional GPS, site, work and company lines, and an optional logo. draw calls
 * drawBase twice. The first call has render false and only measures the box laid out at the
 * top-left. The second call runs under a translate and scale that fit the box inside a margin and
 * place it by stampX and stampY. drawText paints each string with an optional contrasting outline.
 */
package kr.co.daltezo.exifcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

object Stamp {
    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        record: Record,
        settings: Options,
        logo: Bitmap? = null
    ): RectF {
        // A zero or negative size draws nothing and gives an empty rectangle.
        if (width <= 0f || height <= 0f) return RectF()

        // Measure the stamp at the top-left first, then scale it to fit and render it at the chosen position.
        val base = drawBase(canvas, width, height, record, settings.copy(stampX = 0f, stampY = 0f), logo, false)
        // drawBase returns an empty rectangle when there are no lines, no time, no weekday and no
        // logo, so nothing is drawn.
        if (base.isEmpty) return base

        val margin = minOf(width, height) * 0.025f
        // A non-finite scale becomes 1, and any other value is clamped to 0.4..2.15.
        val freeScale = settings.stampScale.takeIf { it.isFinite() }?.coerceIn(0.4f, 2.15f) ?: 1f
        // fit is the smallest of the requested scale and the two ratios that keep the box inside
        // the margins. On a 1000×800 canvas the margin is 20 and the box is 440 wide, so a scale
        // of 2.15 passes the 960/440 ≈ 2.18 width cap.
        val fit = minOf(
            freeScale,
            (width - margin * 2f) / base.width(),
            (height - margin * 2f) / base.height()
        )
        val actualWidth = base.width() * fit
        val actualHeight = base.height() * fit
        // stampX 0 puts the box at the left margin and 1 at the right margin, with values between
        // spread over the free space; stampY works the same way vertically.
        val left = margin + max(0f, width - margin * 2f - actualWidth) * settings.stampX.coerceIn(0f, 1f)
        val top = margin + max(0f, height - margin * 2f - actualHeight) * settings.stampY.coerceIn(0f, 1f)

        canvas.save()
        // Subtracting base.left*fit cancels the measured box's own offset, so after scaling its
        // top-left corner lands exactly at left, top.
        canvas.translate(left - base.left * fit, top - base.top * fit)
        canvas.scale(fit, fit)
        // The layout still uses the unscaled width and height, so this pass reproduces the
        // measured box and only the canvas transform moves and resizes it.
        drawBase(canvas, width, height, record, settings.copy(stampX = 0f, stampY = 0f), logo, true)
        canvas.restore()

        // This is the scaled box in canvas coordinates, not the unscaled rectangle that drawBase
        // returns.
        return RectF(left, top, left + actualWidth, top + actualHeight)
    }

    /**
     * All sizes come from width and height. When render is false the canvas is never drawn on and
     * only the box rectangle is returned.
     */
    private fun drawBase(
        canvas: Canvas,
        width: Float,
        height: Float,
        record: Record,
        settings: Options,
        logo: Bitmap?,
        render: Boolean
    ): RectF {
        val margin = minOf(width, height) * 0.025f
        // The box is always 44% of the canvas width, and its padding is 4.5% of that.
        val boxWidth = width * 0.44f
        val padding = boxWidth * 0.045f
        val contentWidth = boxWidth - padding * 2f
        // A font value below 5 is read as a percentage of the shorter side. From 5 up, each step
        // adds 0.0035 to 0.046, capped at 12. For example, font 7 on a 1000×800 canvas gives
        // 800×0.053 = 42.4.
        val infoSize = minOf(width, height) * if (settings.font < 5f) {
            settings.font / 100f
        } else {
            0.046f + (settings.font.coerceAtMost(12f) - 5f) * 0.0035f
        }

        val lines = mutableListOf<Pair<String, Float>>()
        val addressText = Policy.address(record, settings)
        if (addressText.isNotEmpty()) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                textSize = infoSize * 0.70f
            }
            // In one-line mode the address shrinks by 1.5% of infoSize per step until it fits or
            // has fallen to about 46% of infoSize.
            while (settings.oneLine && p.measureText(addressText) > contentWidth && p.textSize > infoSize * 0.47f) {
                p.textSize -= infoSize * 0.015f
            }
            // If it still does not fit, or oneLine is off, the address wraps into width-limited
            // lines at its current size.
            if (p.measureText(addressText) <= contentWidth) {
                lines += addressText to p.textSize
            } else {
                var remaining = addressText
                while (remaining.isNotEmpty()) {
                    // coerceAtLeast(1) forces progress when not even one character fits, so the
                    // loop always ends.
                    val count = p.breakText(remaining, true, contentWidth, null).coerceAtLeast(1)
                    // Trimming drops the spaces at break points, so wrapped lines do not start or
                    // end with a space.
                    lines += remaining.take(count).trim() to p.textSize
                    remaining = remaining.drop(count).trim()
                }
            }
        }

        if (settings.showGps && Policy.validGps(record.lat, record.lon)) {
            val gps = String.format(Locale.US, "%.5f, %.5f", record.lat, record.lon)
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                textSize = infoSize * 0.55f
            }
            // GPS is never wrapped; its size shrinks in proportion until the whole string fits
            // contentWidth.
            lines += gps to minOf(p.textSize, p.textSize * contentWidth / max(1f, p.measureText(gps)))
        }

        // Blank entries are skipped. Each remaining entry wraps like the address at 58% of
        // infoSize, but without trimming.
        listOf(settings.site, settings.work, settings.company)
            .filter { it.isNotBlank() }
            .forEach { value ->
                val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    textSize = infoSize * 0.58f
                }
                var remaining = value
                while (remaining.isNotEmpty()) {
                    val count = p.breakText(remaining, true, contentWidth, null).coerceAtLeast(1)
                    lines += remaining.take(count) to p.textSize
                    remaining = remaining.drop(count)
                }
            }

        val time = if (settings.showTime && record.time != null) {
            SimpleDateFormat("HH:mm", Locale.KOREAN).format(Date(record.time))
        } else {
            ""
        }
        val date = if (settings.showDate && record.time != null) {
            SimpleDateFormat("yyyy.MM.dd", Locale.KOREAN).format(Date(record.time))
        } else {
            ""
        }
        // week depends on date, so the weekday appears only with showDate. The !! holds because
        // date is non-empty only when time is non-null.
        val week = if (date.isNotEmpty()) {
            SimpleDateFormat("EEEE", Locale.KOREAN).format(Date(record.time!!))
        } else {
            ""
        }
        val dateTextSize = infoSize * 0.60f
        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            textSize = dateTextSize
        }
        val dateWidth = datePaint.measureText(date)
        // With a weekday, the time block is two date-line heights tall so that the date and
        // weekday stack beside it. Without one, it is 1.4×infoSize tall and 48% of the content
        // width.
        val timeHeight = if (week.isNotEmpty()) dateTextSize * 2.2f else infoSize * 1.4f
        val timeWidth = when {
            // The time takes whatever width the date leaves, but never less than 28% of the
            // content width.
            week.isNotEmpty() -> max(contentWidth * 0.28f, contentWidth - dateWidth - padding * 1.5f)
            else -> contentWidth * 0.48f
        }
        // This height is non-zero only when the time or weekday will be drawn, and it adds
        // 0.3×infoSize of spacing below them.
        val datesHeight = if (time.isNotEmpty() || week.isNotEmpty()) timeHeight + infoSize * 0.3f else 0f
        val logoSize = logo?.let { minOf(infoSize * 2f, boxWidth * 0.22f) } ?: 0f
        val lastText = lines.lastOrNull()
        val bounds = Rect()
        // datePaint is reused here only to measure the ink bounds of the last line at that line's
        // size.
        if (lastText != null) {
            datePaint.textSize = lastText.second
            datePaint.getTextBounds(lastText.first, 0, lastText.first.length, bounds)
        }
        val linesHeight = lines.sumOf { (it.second * 1.5f).toDouble() }.toFloat()
        // Below the last text line, the box is trimmed by the gap between the line's 0.5×size
        // trailing pitch and its actual glyph bottom, so the padding sits under the ink. With a
        // logo there is no trim, and with only dates 0.3×infoSize is trimmed.
        val lastLineDrop = when {
            logo != null -> 0f
            lastText != null -> lastText.second * 0.5f - bounds.bottom
            datesHeight > 0f -> infoSize * 0.3f
            else -> 0f
        }
        val boxHeight = padding * 2f + datesHeight + linesHeight + logoSize - lastLineDrop

        // This check comes after layout, so an empty stamp stops here during the measuring pass.
        if (lines.isEmpty() && time.isEmpty() && week.isEmpty() && logo == null) return RectF()

        val left = margin + max(0f, width - margin * 2f - boxWidth) * settings.stampX.coerceIn(0f, 1f)
        val top = margin + max(0f, height - margin * 2f - boxHeight) * settings.stampY.coerceIn(0f, 1f)
        if (!render) return RectF(left, top, left + boxWidth, top + boxHeight)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (settings.background) {
            // Opacity 0..100 maps to alpha 0..255; for example, 55 gives 140.
            paint.color = Color.argb(
                (settings.opacity.coerceIn(0, 100) * 2.55).toInt(),
                Color.red(settings.backgroundColor),
                Color.green(settings.backgroundColor),
                Color.blue(settings.backgroundColor)
            )
            canvas.drawRoundRect(left, top, left + boxWidth, top + boxHeight, padding, padding, paint)
        }

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val contentLeft = left + padding
        var timeRight = contentLeft
        if (time.isNotEmpty()) {
            textPaint.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            textPaint.textSize = infoSize
            val timeBounds = Rect()
            textPaint.getTextBounds(time, 0, time.length, timeBounds)
            canvas.save()
            canvas.translate(contentLeft, top + padding)
            // The time's ink box is stretched separately in x and y to fill exactly timeWidth by
            // timeHeight. The negated bounds offsets move its top-left corner to the translated
            // origin.
            canvas.scale(timeWidth / max(1f, timeBounds.width().toFloat()), timeHeight / max(1f, timeBounds.height().toFloat()))
            drawText(textPaint, settings, canvas, time, -timeBounds.left.toFloat(), -timeBounds.top.toFloat(), infoSize)
            canvas.restore()
            timeRight = contentLeft + timeWidth
            textPaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            if (week.isNotEmpty()) {
                timeRight += padding * 1.5f
                paint.color = Color.rgb(212, 171, 111)
                val lineX = timeRight - padding * 0.7f
                // A vertical bar at least 2 px wide separates the time from the date column.
                canvas.drawRect(lineX, top + padding, lineX + max(2f, infoSize * 0.045f), top + padding + timeHeight, paint)
            }
        }
        if (week.isNotEmpty()) {
            // The date shrinks only when it would overrun the space to the right of timeRight, and
            // the weekday reuses that size. Without a time, timeRight is contentLeft.
            val dateSize = minOf(dateTextSize, dateTextSize * (left + boxWidth - padding - timeRight) / max(1f, dateWidth))
            textPaint.textSize = dateSize
            val faceBounds = Rect()
            textPaint.getTextBounds(date, 0, date.length, faceBounds)
            drawText(textPaint, settings, canvas, date, timeRight, top + padding - faceBounds.top, dateSize)
            textPaint.getTextBounds(week, 0, week.length, faceBounds)
            // The date's top aligns with the top padding, and the weekday's bottom aligns with the
            // bottom of the time block.
            drawText(textPaint, settings, canvas, week, timeRight, top + padding + timeHeight - faceBounds.bottom, dateSize)
        }

        var y = top + padding + datesHeight
        // Line pitch is 1.5× size, matching linesHeight.
        lines.forEach { (value, size) ->
            y += size
            drawText(textPaint, settings, canvas, value, contentLeft, y, size)
            y += size * 0.5f
        }
        logo?.let {
            // The logo keeps its aspect ratio at logoSize height, but its width is capped at
            // contentWidth, which squeezes wide logos.
            val logoWidth = minOf(contentWidth, logoSize * it.width / it.height)
            canvas.drawBitmap(it, null, RectF(contentLeft, y, contentLeft + logoWidth, y + logoSize), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
        return RectF(left, top, left + boxWidth, top + boxHeight)
    }

    /**
     * With outline on, a stroke is drawn first, then the fill over it. A color whose channel sum
     * is above 380, such as white at 765, gets a black outline; any other color gets a white one.
     */
    private fun drawText(paint: Paint, settings: Options, canvas: Canvas, value: String, x: Float, y: Float, size: Float) {
        paint.textSize = size
        paint.style = Paint.Style.FILL
        if (settings.outline) {
            paint.style = Paint.Style.STROKE
            // The stroke is 7.5% of the text size, never thinner than 1.
            paint.strokeWidth = max(1f, size * 0.075f)
            paint.color = if (Color.red(settings.color) + Color.green(settings.color) + Color.blue(settings.color) > 380) {
                Color.BLACK
            } else {
                Color.WHITE
            }
            canvas.drawText(value, x, y, paint)
            paint.style = Paint.Style.FILL
        }
        paint.color = settings.color
        canvas.drawText(value, x, y, paint)
    }
}
