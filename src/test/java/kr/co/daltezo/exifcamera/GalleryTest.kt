package kr.co.daltezo.exifcamera

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    @Test
    fun pickedPhotosAreSavedStampedWithTheirOwnDatesAndAddress() {
        val activity = Host.start()
        activity.addPhoto("first.jpg", ExifInterface.TAG_DATETIME_ORIGINAL to "2024:05:06 07:08:09")
        activity.addPhoto(
            "second.photo.jpg", ExifInterface.TAG_DATETIME_ORIGINAL to "2023:01:02 03:04:05",
            ExifInterface.TAG_GPS_LATITUDE to "37/1,15/1,4896/100", ExifInterface.TAG_GPS_LATITUDE_REF to "N",
            ExifInterface.TAG_GPS_LONGITUDE to "127/1,1/1,4296/100", ExifInterface.TAG_GPS_LONGITUDE_REF to "E",
        )
        activity.all().first { it is android.widget.Button && it.text == "사진 불러오기" }.performClick()
        grid().performItemClick(null, 0, 0)
        grid().performItemClick(null, 1, 1)
        dialogButton("선택 완료 (2)")
        activity.settle()
        val saved = AppAlbum.read(activity).associateBy { it.name }
        assertEquals(setOf("first_exif.jpg", "second.photo_exif.jpg"), saved.keys)
        val first = activity.exif(saved.getValue("first_exif.jpg").uri)
        assertEquals("2024:05:06 07:08:09", first.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertNull(first.latLong)
        val second = activity.exif(saved.getValue("second.photo_exif.jpg").uri)
        assertEquals("2023:01:02 03:04:05", second.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertTrue(second.getAttribute(ExifInterface.TAG_XMP)!!.contains("경기도 수원시 효원로 241".map { "&#${it.code};" }.joinToString("")))
        saved.values.forEach { assertTrue(activity.changed(it.uri, 0 until 150, 300 until 400) > 2000) }
        assertEquals("사진 2장을 저장했습니다.", activity.status())
        assertEquals(emptyList<String>(), activity.cacheDir.list()!!.filter { it.startsWith("photo-") })
    }

    @Test
    fun albumListsNewestFirstSwipesDownloadsAndDeletes() {
        val activity = Host.start()
        activity.shoot(Color.RED)
        val album = activity.shoot(Color.GREEN)
        assertEquals(2, album.size)
        val albumButton = activity.all().first { it is android.widget.Button && it.text == "사진첩" }

        albumButton.performClick()
        // The newest photo comes first.
        grid().performItemClick(null, 0, 0)
        val viewer = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ZoomPhotoView>().first()
        fun shown() = (viewer.drawable as BitmapDrawable).bitmap.getPixel(250, 20)
        assertTrue(near(shown(), Color.GREEN))
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 20f).forEach { (action, x) ->
            viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, action, x, 200f, 0))
        }
        assertTrue(near(shown(), Color.RED))
        ShadowDialog.getLatestDialog().dismiss()

        albumButton.performClick()
        dialogButton("전체 선택")
        dialogButton("다운로드")
        activity.settle()
        val downloads = activity.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads.DISPLAY_NAME),
            MediaStore.Downloads.RELATIVE_PATH + " = ? AND " + MediaStore.Downloads.IS_PENDING + " = 0", arrayOf("Download/EXIF Camera/"), null,
        )!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        assertEquals(album.map { it.name }.toSet(), downloads.toSet())

        albumButton.performClick()
        dialogButton("전체 선택")
        dialogButton("삭제")
        assertEquals(emptyList<AlbumPhoto>(), AppAlbum.read(activity))
        assertEquals("사진 2장을 삭제했습니다.", activity.status())
    }

    @Test
    fun copyStopsPast40MegabytesAndRemovesItsTempFile() {
        val context = RuntimeEnvironment.getApplication()
        val big = File(context.filesDir, "big.jpg")
        RandomAccessFile(big, "rw").use { it.setLength(40L * 1024 * 1024 + 1) }
        val error = runCatching { PhotoIO.copy(context, Uri.fromFile(big)) }.exceptionOrNull()
        assertEquals("사진은 40MB 이하로 선택해 주세요.", error?.message)
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.toList())
        RandomAccessFile(big, "rw").use { it.setLength(40L * 1024 * 1024) }
        assertEquals(big.length(), PhotoIO.copy(context, Uri.fromFile(big)).length())
    }

    @Test
    fun recordOfAPhotoWithoutGpsHasItsDateAndNoPlace() {
        val file = jpeg(File.createTempFile("plain", ".jpg"), Color.GRAY, Color.GRAY, ExifInterface.TAG_DATETIME to "2022:02:03 04:05:06")
        val record = PhotoIO.record(file)
        assertEquals(Policy.date("2022:02:03 04:05:06"), record.time)
        assertNull(record.lat)
        assertNull(record.lon)
        assertEquals("사진 EXIF", record.source)
        assertNull(PhotoIO.record(jpeg(file, Color.GRAY)).time)
    }

    @Test
    fun filenameAndDateRules() {
        assertEquals("a.b_exif.jpg", Policy.filename("a.b.jpg"))
        assertEquals("noext_exif.jpg", Policy.filename("noext"))
        assertEquals("a_b__exif.jpg", Policy.filename("a:b?.jpg"))
        assertEquals("x".repeat(120) + "_exif.jpg", Policy.filename("x".repeat(200) + ".jpg"))
        val date = java.util.Calendar.getInstance().apply { clear(); set(2024, 4, 6, 7, 8, 9) }.timeInMillis
        assertEquals(date, Policy.date("2024:05:06 07:08:09"))
        assertNull(Policy.date("2024:13:06 07:08:09"))
        assertNull(Policy.date(" "))
        assertNull(Policy.date("yesterday"))
    }

    @Test
    fun downloadOfAnEmptySourceFailsAndLeavesNoRow() {
        val context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val empty = File(context.filesDir, "empty.jpg").apply { writeBytes(ByteArray(0)) }
        assertEquals("사진이 비어 있습니다", runCatching { DownloadPhotos.copy(context, Uri.fromFile(empty)) }.exceptionOrNull()?.message)
        assertEquals(0, context.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count })
        assertFalse(File(context.filesDir, "media/downloads-1").exists())
    }
}
