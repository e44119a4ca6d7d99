package kr.co.daltezo.exifcamera

import android.Manifest
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Stand-in for the phone that the app runs on under Robolectric: registers the media provider
 * stand-in (MediaStoreStub), points PhotoIO.lookup at the AddressServer stand-in on this machine,
 * adds a back and a front camera (digital zoom up to 8x), grants the app's permissions (or those given) and starts
 * MainActivity. The camera sends no frames: writing a shot and calling
 * back is played by the caller.
 */
object Host {
    private val addresses by lazy { AddressServer.start(0) }

    fun start(
        vararg granted: String = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
        ),
    ): MainActivity {
        // AppDiagnostics ends the process when no handler was there before it.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        System.setProperty("exifcamera.address", "http://127.0.0.1:${addresses.address.port}/api/reverse.php")
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf(CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            val s = shadowOf(c)
            s.set(CameraCharacteristics.LENS_FACING, facing)
            s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
            s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                // HAL formats: 0x21 BLOB (JPEG), 0x22 PRIVATE, 0x23 YUV_420_888.
                listOf(0x21, 0x22, ImageFormat.YUV_420_888).forEach { format ->
                    addOutputSize(format, Size(640, 480))
                    addOutputSize(format, Size(320, 240))
                }
            }.build())
            cameras.addCamera("$id", c)
        }
        shadowOf(app).grantPermissions(*granted)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }
}
