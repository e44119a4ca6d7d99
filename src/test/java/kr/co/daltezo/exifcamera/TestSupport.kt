package kr.co.daltezo.exifcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Lets the worker finish what it holds, then runs what it posted to the main thread. */
fun MainActivity.settle() {
    shadowOf(Looper.getMainLooper()).idle()
    worker.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Writes a JPEG whose left half is [left] and right half [right], with optional EXIF tags. */
fun jpeg(file: File, left: Int, right: Int = left, vararg tags: Pair<String, String>): File {
    val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(left)
    for (x in 150 until 300) for (y in 0 until 400) bitmap.setPixel(x, y, right)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    if (tags.isNotEmpty()) ExifInterface(file).apply { tags.forEach { (k, v) -> setAttribute(k, v) } }.saveAttributes()
    return file
}

fun MainActivity.bitmap(uri: Uri): Bitmap = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

fun MainActivity.exif(uri: Uri): ExifInterface = contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }

fun near(a: Int, b: Int) = listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(a) - it(b)) < 40 }

/** Every view under [root], depth first. */
fun views(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
}

fun View.withText(text: String): View = views(this).first { it is TextView && it.text.toString() == text }
