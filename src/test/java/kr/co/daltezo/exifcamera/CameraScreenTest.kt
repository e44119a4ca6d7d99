package kr.co.daltezo.exifcamera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraMetadata
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import androidx.camera.view.PreviewView
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    private lateinit var activity: MainActivity

    private fun shutter() = activity.all().filterIsInstance<ImageButton>().first()

    private fun touch(action: Int, x: Float, y: Float, time: Long) =
        activity.stamp().dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))

    @Test
    fun startShowsTheLiveStampInThePhotoFrameAndTheShutter() {
        activity = Host.start()
        val frame = activity.all().filterIsInstance<PhotoFrame>().single()
        assertEquals(listOf(PreviewView::class.java, StampView::class.java), (0 until frame.childCount).map { frame.getChildAt(it).javaClass })
        assertEquals(0.75f, frame.width / frame.height.toFloat(), 0.01f)
        assertTrue(shutter().drawable is ShutterDrawable)
        activity.draw()
        assertFalse(activity.stamp().bounds.isEmpty)
        assertTrue(System.currentTimeMillis() - activity.stamp().record.time!! < 60_000)
        assertEquals(Prefs(activity).options(), activity.stamp().options)
    }

    @Test
    fun withoutTheCameraPermissionTheScreenSaysSoAndBindsNoCamera() {
        activity = Host.start(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.settle()
        assertEquals("카메라 권한이 필요합니다. 설정에서 허용해 주세요.", activity.status())
        assertNull(activity.camera)
        activity.all().filterIsInstance<ImageButton>().first().performClick()
        assertEquals("카메라가 준비되지 않았습니다.", activity.status())
    }

    @Test
    fun aShotBecomesOnePublishedStampedPhotoWithItsDate() {
        activity = Host.start()
        val photo = activity.shoot().single()
        assertTrue(photo.name.matches(Regex("IMG_\\d{8}_\\d{6}_\\d{3}_exif\\.jpg")))
        // The stamp sits at the bottom left; the top of the photo stays as shot.
        assertTrue(activity.changed(photo.uri, 0 until 150, 300 until 400) > 2000)
        assertEquals(0, activity.changed(photo.uri, 0 until 300, 0 until 200))
        val date = Policy.date(activity.exif(photo.uri).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))!!
        assertTrue(System.currentTimeMillis() - date < 60_000)
        // The album button shows the last saved photo.
        assertTrue(activity.window.decorView.withText("사진첩").background is BitmapDrawable)
    }

    @Test
    fun keepOriginalSavesTheUnstampedShotToo() {
        RuntimeEnvironment.getApplication().getSharedPreferences("camera-v1", 0).edit().putBoolean("keepOriginal", true).commit()
        activity = Host.start()
        val (stamped, original) = activity.shoot().sortedBy { it.name.length }.reversed()
        assertEquals(stamped.name, original.name.removeSuffix(".jpg") + "_exif.jpg")
        assertEquals(0, activity.changed(original.uri, 0 until 300, 0 until 400))
        assertTrue(activity.changed(stamped.uri, 0 until 150, 300 until 400) > 2000)
    }

    @Test
    fun dragMovesTheStampWhereThePhotoIsStampedAndDoubleTapChangesItsColour() {
        activity = Host.start()
        activity.draw()
        val box = activity.stamp().bounds
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), t)
        touch(MotionEvent.ACTION_MOVE, box.centerX() + 1000f, box.centerY() - 1000f, t + 100)
        touch(MotionEvent.ACTION_UP, box.centerX() + 1000f, box.centerY() - 1000f, t + 150)
        assertEquals(1f, activity.stamp().options.stampX)
        assertEquals(0f, activity.stamp().options.stampY)
        val photo = activity.shoot().single()
        assertTrue(activity.changed(photo.uri, 150 until 300, 0 until 100) > 2000)
        assertEquals(0, activity.changed(photo.uri, 0 until 150, 200 until 400))

        activity.draw()
        val colour = activity.stamp().options.backgroundColor
        val (x, y) = activity.stamp().bounds.centerX() to activity.stamp().bounds.centerY()
        val s = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, s)
        touch(MotionEvent.ACTION_UP, x, y, s + 50)
        touch(MotionEvent.ACTION_DOWN, x, y, s + 150)
        touch(MotionEvent.ACTION_UP, x, y, s + 200)
        assertNotEquals(colour, activity.stamp().options.backgroundColor)
    }

    @Test
    fun zoomPresetsFollowTheCameraRangeAndSetTheZoom() {
        activity = Host.start()
        val presets = activity.all().filterIsInstance<Button>().filter { it.text.endsWith("x") }.toList()
        assertEquals(listOf("1x", "2x", "3x", "5x", "7x", "8x"), presets.map { it.text.toString() })
        presets[2].performClick()
        activity.settle()
        assertEquals(3f, activity.camera!!.cameraInfo.zoomState.value!!.zoomRatio)
        // Two fingers 300 px apart start the pinch; spreading to 600 px doubles the zoom.
        val t = SystemClock.uptimeMillis()
        fun fingers(action: Int, half: Float, count: Int = 2) = activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, action, count,
            Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(count) { MotionEvent.PointerCoords().apply { x = 160f + if (it == 0) -half else half; y = 300f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        fingers(MotionEvent.ACTION_DOWN, 100f, 1)
        fingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f)
        fingers(MotionEvent.ACTION_MOVE, 150f)
        fingers(MotionEvent.ACTION_MOVE, 300f)
        activity.settle()
        assertEquals(6f, activity.camera!!.cameraInfo.zoomState.value!!.zoomRatio, 0.01f)
    }

    @Test
    fun lensSwitchBindsTheFrontCameraWhoseShotsAreMirrored() {
        activity = Host.start()
        assertEquals(CameraMetadata.LENS_FACING_BACK, activity.camera!!.cameraInfo.lensFacing)
        activity.window.decorView.withText("전환").performClick()
        activity.settle()
        assertEquals(CameraMetadata.LENS_FACING_FRONT, activity.camera!!.cameraInfo.lensFacing)
        val photo = activity.shoot(Color.RED, Color.BLUE).single()
        assertTrue(near(activity.bitmap(photo.uri).getPixel(20, 20), Color.BLUE))
    }
}
