/*
 * Checks the dialogs behind the 더보기 button. A settings change must reach the live stamp, Prefs and
 * the pixels of the next photo. A picked logo must be copied, drawn and then cleared, and the
 * notice and diagnostics entries must show their texts. The helpers click the button, choose a
 * list item and idle the main looper, so the latest Robolectric dialog is the one just opened;
 * settings() then presses the positive button to apply.
 */
package kr.co.daltezo.exifcamera

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /** Opens the "더보기" list and chooses [item]; gives the dialog that opens. */
    private fun MainActivity.more(item: Int): AlertDialog {
        all().first { it is Button && it.text == "더보기" }.performClick()
        // As the tests below use them, item 0 is settings, 1 the library list, 2 and 3 notices,
        // and 4 the error summary.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun MainActivity.settings(change: (AlertDialog) -> Unit) {
        val dialog = more(0)
        change(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fields are looked up by view tag; site and showDate match the Options properties they set.
     */
    private fun <T : View> AlertDialog.field(tag: String): T = window!!.decorView.findViewWithTag(tag)

    private fun AlertDialog.text() = views(window!!.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /** Mean channel difference between a saved blue shot and one stamped here with [options] at [time]. */
    private fun MainActivity.distance(uri: Uri, options: Options, time: Long): Double {
        // Rebuilds the expected image from the same 300×400 blue JPEG that shoot() saves. It is
        // copied to a mutable ARGB_8888 bitmap because a decoded bitmap can't be drawn on.
        val expected = BitmapFactory.decodeFile(jpeg(File.createTempFile("expected", ".jpg"), Color.BLUE).path).copy(android.graphics.Bitmap.Config.ARGB_8888, true)
        Stamp.draw(Canvas(expected), 300f, 400f, Record(time), options)
        val saved = bitmap(uri)
        var sum = 0L
        for (x in 0 until 300) for (y in 0 until 400) {
            val a = saved.getPixel(x, y)
            val b = expected.getPixel(x, y)
            sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b))
        }
        // This is the mean per channel sample on a 0 to 255 scale; JPEG loss keeps it above zero
        // even for a match.
        return sum / (300.0 * 400 * 3)
    }

    @Test
    fun aSettingReachesTheLiveStampAndTheNextPhoto() {
        val activity = Host.start()
        activity.settings {
            it.field<EditText>("site").setText("한강교 보수 현장")
            it.field<CheckBox>("showDate").isChecked = false
        }
        val expected = Options(site = "한강교 보수 현장", showDate = false)
        assertEquals(expected, activity.stamp().options)
        assertEquals(expected, Prefs(activity).options())
        val photo = activity.shoot().single().uri
        // The time comes back from DateTimeOriginal, so the expected drawing shows the same date.
        val time = Policy.date(activity.exif(photo).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))!!
        // The result is under 1 against the saved options but over 2 against the defaults, so the
        // site text and the hidden date really changed the pixels.
        assertTrue(activity.distance(photo, expected, time) < 1.0)
        assertTrue(activity.distance(photo, Options(), time) > 2.0)
    }

    @Test
    fun aLogoPickedFromThePhotosIsCopiedAndStampedThenCleared() {
        val activity = Host.start()
        // A single gallery photo gives the picker grid one cell to choose.
        activity.addPhoto("logo.jpg")
        val dialog = activity.more(0)
        dialog.window!!.decorView.withText("로고 선택").performClick()
        grid().performItemClick(null, 0, 0)
        dialogButton("선택 완료 (1)")
        activity.settle()
        assertEquals("logo.jpg", activity.stamp().options.logo)
        assertTrue(File(activity.filesDir, "logo.jpg").exists())
        assertEquals(300, activity.stamp().logo!!.width)
        // Clearing acts at once, while the dialog is still open, without its positive button.
        dialog.window!!.decorView.withText("로고 지우기").performClick()
        assertEquals("", Prefs(activity).options().logo)
        assertNull(activity.stamp().logo)
    }

    @Test
    fun keepOriginalAndLocationMetadataSetThereChangeWhatIsSaved() {
        val activity = Host.start()
        activity.settings {
            it.field<CheckBox>("keepOriginal").isChecked = true
            it.field<CheckBox>("includeLocationMetadata").isChecked = false
        }
        activity.fix(37.5665, 126.9780)
        val saved = activity.shoot()
        // With keepOriginal, two photos are saved, and the fix taken before the shot reaches
        // neither as GPS tags nor as XMP.
        assertEquals(2, saved.size)
        saved.map { activity.exif(it.uri) }.forEach {
            assertNull(it.latLong)
            assertNull(it.getAttribute(ExifInterface.TAG_XMP))
        }
    }

    @Test
    fun eachNoticeOpensWithItsText() {
        val activity = Host.start()
        val libraries = activity.more(1)
        assertEquals(listOf("AndroidX · CameraX", "Kotlin 표준 라이브러리"), shadowOf(libraries).items.map { it.toString() })
        shadowOf(libraries).clickOnItem(1)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().text().contains("Apache License, Version 2.0"))
        assertTrue(activity.more(2).text().contains("위도와 경도만 주소 서비스로 보냅니다"))
        assertTrue(activity.more(3).text().contains("도로명 주소와 지번 주소"))
    }

    @Test
    fun afterAnUncaughtExceptionTheSummaryNamesTheErrorAndTheStage() {
        // Each test has a new application; the handler is installed afresh for this one.
        AppDiagnostics::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        val activity = Host.start()
        // Pressing 사진첩 makes it the latest stage, which the summary must name.
        activity.all().first { it is Button && it.text == "사진첩" }.performClick()
        // Calls the installed default handler directly, as an uncaught exception on this thread
        // would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val summary = shadowOf(activity.more(4)).message.toString()
        assertTrue(summary, summary.contains("최근 작업: 사진첩"))
        assertTrue(summary, summary.contains("오류 종류: java.lang.IllegalStateException"))
        // Once an error is recorded, its time must be filled in.
        assertFalse(summary.contains("오류 시각: 없음"))
    }
}
