/*
 * Pins the pure rules for zoom, corner-drag resizing, stamp placement, palette cycling and
 * font-size repair. They run on bare canvases and on a Prefs over the Robolectric application,
 * with no activity started.
 */
package kr.co.daltezo.exifcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StampRulesTest {
    @Test
    fun cameraPolicyKeepsTheRangeEndsAndClampsZoom() {
        // The presets keep the range ends, here 0.5 and 8, and add the steps between them; a
        // one-value range gives only that value.
        assertEquals(listOf(0.5f, 1f, 2f, 3f, 5f, 7f, 8f), CameraPolicy.presets(0.5f, 8f))
        assertEquals(listOf(1f, 2f, 3f, 5f, 7f, 10f), CameraPolicy.presets(1f, 10f))
        assertEquals(listOf(1f), CameraPolicy.presets(1f, 1f))
        // The product of the first two arguments is clamped to the last two: 2·2 = 4 stays, 5·3 =
        // 15 becomes 8, and 0.5·0 = 0 becomes 1.
        assertEquals(4f, CameraPolicy.zoom(2f, 2f, 1f, 8f))
        assertEquals(8f, CameraPolicy.zoom(5f, 3f, 1f, 8f))
        assertEquals(8f, CameraPolicy.zoom(10f, Float.NaN, 1f, 8f))
        assertEquals(1f, CameraPolicy.zoom(0.5f, 0f, 1f, 8f))
        assertEquals(listOf("2x", "2.5x", "0.5x"), listOf(2f, 2.5f, 0.5f).map(CameraPolicy::label))
    }

    @Test
    fun resizedKeepsTheOppositeCornerAndStaysWithinScaleAndMargin() {
        // A 400x100 box at the margin of a 1000 px square: the bottom right dragged by (40, 10) adds 0.1.
        val start = RectF(25f, 25f, 425f, 125f)
        // Corner 3 is the bottom right. Dragging 40 px on a 400 px wide box adds 0.1 scale, and
        // the box stays at the top-left margin, so both fractions stay 0.
        val grown = StampDrag.resized(start, 1f, 3, 40f, 10f, 1000f, 1000f)
        assertEquals(1.1f, grown.stampScale, 1e-4f)
        assertEquals(0f, grown.stampX)
        assertEquals(0f, grown.stampY)
        // The top left cannot pass the margin, so the box keeps its size.
        assertEquals(1f, StampDrag.resized(start, 1f, 0, -40f, -10f, 1000f, 1000f).stampScale, 1e-4f)
        assertEquals(0.4f, StampDrag.resized(start, 1f, 3, -1000f, -1000f, 1000f, 1000f).stampScale)
        // Shrinking from the bottom-right corner of a box at the far edge moves its free-travel fraction.
        val right = StampDrag.resized(RectF(575f, 875f, 975f, 975f), 1f, 0, 200f, 50f, 1000f, 1000f)
        assertEquals(0.5f, right.stampScale, 1e-4f)
        assertEquals(1f, right.stampX, 1e-4f)
        assertEquals(1f, right.stampY, 1e-4f)
    }

    @Test
    fun stampDrawPlacesTheScaledBoxInsideTheMargins() {
        val canvas = Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888))
        val record = Record(System.currentTimeMillis())
        assertTrue(Stamp.draw(canvas, 0f, 800f, record, Options()).isEmpty)
        assertTrue(Stamp.draw(canvas, 1000f, 800f, Record(null), Options()).isEmpty)
        val box = Stamp.draw(canvas, 1000f, 800f, record, Options())
        // On this 1000×800 canvas, the default box sits 20 px from the left and bottom edges and
        // is 440 px wide.
        assertEquals(20f, box.left, 0.01f)
        assertEquals(780f, box.bottom, 0.01f)
        assertEquals(440f, box.width(), 0.01f)
        val big = Stamp.draw(canvas, 1000f, 800f, record, Options(stampX = 1f, stampY = 0f, stampScale = 5f))
        assertEquals(980f, big.right, 0.01f)
        assertEquals(20f, big.top, 0.01f)
        // A requested scale of 5 yields only about 2.15 times the width, which keeps the box
        // inside the margins.
        assertEquals(2.15f, big.width() / 440f, 0.01f)
        // Site text alone still shows a stamp.
        assertTrue(!Stamp.draw(canvas, 1000f, 800f, Record(null), Options(site = "현장")).isEmpty)
    }

    @Test
    fun paletteCyclesFromTheSharedColoursAndWraps() {
        val common = Options()
        val first = StampPalette.next(common, common)
        // From the shared colours, the next style is styles[1]. From the last style it wraps back
        // to the shared colours with the background on, and an unknown text colour also returns to
        // them.
        assertEquals(StampPalette.styles[1].background, first.backgroundColor)
        val last = StampPalette.styles.last()
        val wrapped = StampPalette.next(common.copy(color = last.text, backgroundColor = last.background, background = false), common)
        assertEquals(common.backgroundColor, wrapped.backgroundColor)
        assertTrue(wrapped.background)
        assertEquals(common.color, StampPalette.next(common.copy(color = Color.MAGENTA), common).color)
    }

    @Test
    fun prefsKeepOnlyWholeFontSizesFromSevenToTwelve() {
        val p = Prefs(RuntimeEnvironment.getApplication())
        assertEquals(Options(), p.options())
        // Stored sizes outside 7 to 12, sizes that are not whole, and NaN all read as 7, and the
        // repaired value is written back.
        for ((stored, read) in listOf(12f to 12f, 6.5f to 7f, 13f to 7f, 9.5f to 7f, Float.NaN to 7f)) {
            p.p.edit().putFloat("font", stored).commit()
            assertEquals(read, p.options().font)
            assertEquals(read, p.p.getFloat("font", 0f))
        }
    }
}
