/*
 * Provides zoom arithmetic for the camera: preset steps within a range, clamped multiplication and
 * short labels.
 */
package kr.co.daltezo.exifcamera

import java.util.Locale

object CameraPolicy {
    /**
     * For example, min 0.5 and max 8 give 0.5, 1, 2, 3, 5, 7, 8, because 10 is filtered out.
     */
    fun presets(min: Float, max: Float): List<Float> = (listOf(min) + listOf(1f, 2f, 3f, 5f, 7f, 10f) + listOf(max))
        .filter { it.isFinite() && it >= min && it <= max }
        .distinct()
        .sorted()

    fun zoom(current: Float, factor: Float, min: Float, max: Float): Float {
        // A non-finite or non-positive factor leaves the zoom unchanged apart from clamping.
        if (!factor.isFinite() || factor <= 0f) return current.coerceIn(min, max)
        return (current * factor).coerceIn(min, max)
    }

    /**
     * Whole values print as "2x", and others print with one decimal place, as in "2.5x".
     */
    fun label(value: Float): String = if (value == value.toInt().toFloat()) "${value.toInt()}x" else String.format(Locale.US, "%.1fx", value)
}
