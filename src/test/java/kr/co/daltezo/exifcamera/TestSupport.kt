/*
 * Helpers that drive MainActivity under Robolectric the way a user, the camera and the GPS would,
 * and that read back what was saved. Background work runs on activity.worker and posts its results
 * to the main looper, so every helper that triggers work ends with settle().
 */
package kr.co.daltezo.exifcamera

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.camera.core.ImageCapture
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Lets the worker finish what it holds, then runs what it posted to the main thread. */
fun MainActivity.settle() {
    // The first idle delivers main-thread work that may hand jobs to the worker; the second runs
    // what the worker posted back.
    shadowOf(Looper.getMainLooper()).idle()
    worker.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.all() = views(window.decorView)
fun MainActivity.stamp() = all().filterIsInstance<StampView>().first()
/**
 * Matching the class exactly skips Button, EditText and CheckBox, which are TextView subclasses,
 * leaving the first plain label.
 */
fun MainActivity.status() = all().filterIsInstance<TextView>().first { it.javaClass == TextView::class.java }.text.toString()

/** Draws the screen once, which gives the stamp its bounds. */
fun MainActivity.draw() {
    val root = window.decorView
    // The window must be laid out first, because a zero width or height makes createBitmap throw.
    root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
}

/** The shutter makes the temp file; the test plays the camera, writes the shot and calls back. */
fun MainActivity.shoot(left: Int = Color.BLUE, right: Int = left): List<AlbumPhoto> {
    val shutter = all().filterIsInstance<ImageButton>().first()
    shutter.performClick()
    assertFalse(shutter.isEnabled)
    val file = cacheDir.listFiles()!!.first { it.name.startsWith("capture-") }
    // Writes the shot into the app's capture file and reports success with a null saved URI.
    photoCallback(jpeg(file, left, right)).onImageSaved(ImageCapture.OutputFileResults(null))
    settle()
    assertTrue(shutter.isEnabled)
    // The capture file must be gone once the photo is stored; after that the whole album is read.
    assertFalse(file.exists())
    return AppAlbum.read(this)
}

/** A location fix of the given age and accuracy reaches the app. */
fun MainActivity.fix(lat: Double, lon: Double, ageMillis: Long = 1_000, accuracy: Float = 10f) {
    shadowOf(getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        // The time field is current, so only this backdated elapsed-realtime clock makes a fix
        // old. For example, an ageMillis of 60 000 sets it 60 000 000 000 ns back.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000
    })
    settle()
}

/** Writes a JPEG whose left half is [left] and right half [right], with optional EXIF tags. */
fun jpeg(file: File, left: Int, right: Int = left, vararg tags: Pair<String, String>): File {
    val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(left)
    for (x in 150 until 300) for (y in 0 until 400) bitmap.setPixel(x, y, right)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // Bitmap.compress writes no EXIF, so tags are added afterwards, and saveAttributes rewrites
    // the file.
    if (tags.isNotEmpty()) ExifInterface(file).apply { tags.forEach { (k, v) -> setAttribute(k, v) } }.saveAttributes()
    return file
}

fun MainActivity.bitmap(uri: Uri): Bitmap = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

fun MainActivity.exif(uri: Uri): ExifInterface = contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }

/** How many pixels in the box differ from [color]. */
fun MainActivity.changed(uri: Uri, x: IntRange, y: IntRange, color: Int = Color.BLUE): Int {
    val bitmap = bitmap(uri)
    return x.sumOf { i -> y.count { j -> !near(bitmap.getPixel(i, j), color) } }
}

/**
 * Each channel must differ by less than 40 out of 255, which absorbs JPEG loss.
 */
fun near(a: Int, b: Int) = listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(a) - it(b)) < 40 }

/** Every view under [root], depth first. */
fun views(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
}

/**
 * Needs an exact text match and throws NoSuchElementException when none is found.
 */
fun View.withText(text: String): View = views(this).first { it is TextView && it.text.toString() == text }

/** A published photo in the device's Pictures/Camera, as the gallery would hold it. */
fun MainActivity.addPhoto(name: String, vararg tags: Pair<String, String>): Uri {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Camera")
    }
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    val file = jpeg(File.createTempFile("source", ".jpg", cacheDir), Color.BLUE, Color.BLUE, *tags)
    // Copies the bytes through the provider so the row has a file behind it.
    contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
    return uri
}

/**
 * Both helpers act on the latest dialog, so call them right after the action that opened it.
 */
fun grid() = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<GridView>().first()
fun dialogButton(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.withText(text).performClick()
