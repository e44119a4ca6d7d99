package kr.co.daltezo.exifcamera

import android.os.Looper
import androidx.camera.core.ImageCapture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    @Test
    fun probe() {
        val a = Host.start()
        println("camera=" + a.camera + " zoom=" + a.camera?.cameraInfo?.zoomState?.value)
        assertNotNull(a.camera)
        val file = java.io.File.createTempFile("xyz", ".jpg", a.cacheDir)
        val bmp = android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888)
        bmp.eraseColor(android.graphics.Color.BLUE)
        file.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        a.photoCallback(file).onImageSaved(ImageCapture.OutputFileResults(null))
        a.worker.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        println("albums=" + AppAlbum.read(a))
        println("alert=" + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message })
    }
}
