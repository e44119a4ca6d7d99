/*
 * Moves a photo from a content URI into a size-limited cache copy, reads its EXIF date and GPS,
 * decodes it within pixel and heap limits, rotates or mirrors it, stamps it, and re-encodes it as
 * JPEG. The JPEG's metadata is then rewritten and the file is inserted into MediaStore. Each
 * MediaStore row is created with IS_PENDING=1 and made visible by a separate publish call, so
 * captureOutput can store the original and the stamped copy first and publish both only once both
 * succeed. Temporary files in cacheDir are deleted in finally blocks, and decoded bitmaps are
 * recycled once written. lookup separately POSTs coordinates over HTTP and returns the parsed
 * address.
 */
package kr.co.daltezo.exifcamera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object PhotoIO {
    /**
     * Sends the coordinates as a JSON body and hands the whole response text to parseAddress; a
     * non-200 status throws through error(), and the finally block still disconnects.
     */
    fun lookup(lat: Double, lon: Double): Address? {
        // The system property exifcamera.address points the lookup at another server.
        val conn = URL(System.getProperty("exifcamera.address", "https://geo.example/api/reverse.php")).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 6_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Origin", "https://geo.example")
            conn.outputStream.use { it.write(JSONObject().put("latitude", lat).put("longitude", lon).toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("주소 조회 실패 (${conn.responseCode})")
            return parseAddress(JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }))
        } finally { conn.disconnect() }
    }

    /**
     * Streams the URI into a new cache file in 64 KiB chunks; the caller owns the returned file
     * and must delete it.
     */
    fun copy(context: Context, uri: Uri): File {
        val out = File.createTempFile("photo-", ".img", context.cacheDir)
        try {
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input)
                out.outputStream().use { file ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        total += size
                        // The total is checked before the chunk is written, so exactly 41,943,040
                        // bytes is accepted and the first chunk past it fails without being
                        // written.
                        require(total <= 40L * 1024 * 1024) { "사진은 40MB 이하로 선택해 주세요." }
                        file.write(buffer, 0, size)
                    }
                }
            }
            return out
        } catch (e: Exception) {
            // Removes the partial copy so a rejected or failed read leaves nothing in the cache.
            out.delete(); throw e
        }
    }

    /**
     * Prefers DateTimeOriginal and falls back to DateTime; latLong is null without GPS tags, so
     * lat and lon both become null.
     */
    fun record(file: File): Record {
        val exif = ExifInterface(file)
        val gps = exif.latLong
        return Record(
            Policy.date(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME)),
            gps?.get(0), gps?.get(1), source = "사진 EXIF"
        )
    }

    /**
     * longEdge 0 means full size. Allocation is software-backed and mutable because output draws
     * the stamp directly onto this bitmap through a Canvas.
     */
    fun decode(file: File, longEdge: Int = 0): Bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.isMutableRequired = true
        require(info.size.width.toLong() * info.size.height <= 50_000_000L) { "사진이 너무 큽니다. 5천만 화소 이하 사진을 선택해 주세요." }
        val base = max(info.size.width, info.size.height).toDouble()
        val target = if (longEdge > 0) min(longEdge, max(info.size.width, info.size.height)).toDouble() else base
        val scale = target / max(info.size.width, info.size.height)
        // Estimates 8 bytes per output pixel plus 32 MiB headroom, e.g. 8000×6000 with longEdge
        // 2000 gives scale 0.25, 48M×0.0625×8 = 24,000,000 bytes plus 33,554,432, which must stay
        // under 80% of the remaining heap.
        val needed = (info.size.width.toLong() * info.size.height * scale * scale * 8).toLong() + 32L * 1024 * 1024
        val runtime = Runtime.getRuntime()
        val available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        require(needed < available * 0.8) { "사진 처리 메모리가 부족합니다. 설정에서 저장 크기를 줄이거나 다른 사진을 선택해 주세요. 원본은 변경하지 않았습니다." }
        if (longEdge > 0) {
            // Clamped to 1, so a longEdge larger than the photo never upscales; the max(1, …)
            // keeps very thin images at least one pixel wide or tall.
            val scale = min(1f, longEdge.toFloat() / max(info.size.width, info.size.height))
            decoder.setTargetSize(max(1, (info.size.width * scale).toInt()), max(1, (info.size.height * scale).toInt()))
        }
    }

    /**
     * Returns src itself when nothing changes; otherwise src is recycled, so the caller must use
     * only the returned bitmap.
     */
    fun transform(src: Bitmap, rotation: Int, mirror: Boolean = false): Bitmap {
        if (rotation == 0 && !mirror) return src
        val m = Matrix()
        // postScale then postRotate means the mirror is applied before the rotation.
        if (mirror) m.postScale(-1f, 1f)
        m.postRotate(rotation.toFloat())
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true).also { if (it != src) src.recycle() }
    }

    /**
     * Edits the file behind ex in place; saveAttributes at the end writes the changes back.
     */
    fun writeMetadata(ex: ExifInterface, record: Record, normalizeOrientation: Boolean = true, includeLocation: Boolean = true) {
        if (!includeLocation) {
            // Reflection clears every public String constant named TAG_GPS_*, so GPS tags are
            // removed without listing them here.
            ExifInterface::class.java.fields.filter { it.name.startsWith("TAG_GPS_") && it.type == String::class.java }.forEach { ex.setAttribute(it.get(null) as String, null) }
            ex.setAttribute(ExifInterface.TAG_XMP, null)
        }
        // Orientation is reset to normal because the stored pixels were already transformed;
        // original passes false to keep the source's own orientation tag.
        if (normalizeOrientation) ex.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        if (includeLocation && Policy.validGps(record.lat, record.lon)) ex.setLatLong(record.lat!!, record.lon!!)
        record.time?.let {
            // Formatted in the device's default time zone, in EXIF's colon-separated form.
            val value = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(it))
            ex.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, value)
            ex.setAttribute(ExifInterface.TAG_DATETIME, value)
        }
        val address = Policy.address(record, Options(showGps = false, showAddress = true))
        // Address text is written as numeric character references inside the XMP description
        if (includeLocation && address.isNotBlank()) ex.setAttribute(ExifInterface.TAG_XMP,
            "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">${address.map { "&#${it.code};" }.joinToString("")}</rdf:li></rdf:Alt></dc:description></rdf:Description></rdf:RDF></x:xmpmeta>")
        ex.saveAttributes()
    }

    fun publish(context: Context, uri: Uri) {
        val values = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
        // Exactly one row must change; anything else throws IllegalStateException.
        check(context.contentResolver.update(uri, values, null, null) == 1) { "저장 완료 처리 실패" }
    }

    /**
     * Inserts a pending row under Pictures/EXIF Camera and copies the file's bytes into it; with
     * publishNow false the caller must call publish later.
     */
    private fun storeJpeg(context: Context, file: File, name: String, publishNow: Boolean): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EXIF Camera")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("저장 공간을 확인해 주세요.")
        try {
            context.contentResolver.openOutputStream(uri, "w").use { out -> requireNotNull(out); file.inputStream().use { it.copyTo(out, 64 * 1024) } }
            if (publishNow) publish(context, uri)
            return uri
        } catch (e: Exception) {
            // Deletes the row so a failed copy or publish leaves no half-written gallery entry.
            context.contentResolver.delete(uri, null, null)
            throw e
        }
    }

    fun original(context: Context, file: File, name: String, record: Record): Uri {
        // Works on a copy so saveAttributes never touches the caller's file.
        val temp = File.createTempFile("photo-original-", ".jpg", context.cacheDir)
        try {
            file.copyTo(temp, overwrite = true)
            writeMetadata(ExifInterface(temp), record, false, Prefs(context).p.getBoolean("includeLocationMetadata", true))
            // Stored unpublished; captureOutput publishes it together with the stamped copy.
            return storeJpeg(context, temp, name, false)
        } finally {
            temp.delete()
        }
    }

    fun captureOutput(context: Context, file: File, baseName: String, record: Record, options: Options, mirror: Boolean): Uri {
        // Collects every inserted row so that a failure can remove them all.
        val saved = mutableListOf<Uri>()
        try {
            if (options.keepOriginal) original(context, file, "$baseName.jpg", record).also(saved::add)
            return output(context, file, "${baseName}_exif.jpg", record, options, mirror = mirror, publish = false).also(saved::add)
                .also { saved.forEach { publish(context, it) } }
        } catch (e: Exception) {
            // A delete that throws or removes a count other than one marks cleanup as failed, and
            // the original exception is kept as the cause.
            val cleanupFailed = saved.map { uri ->
                try { context.contentResolver.delete(uri, null, null) != 1 } catch (ignored: Exception) { true }
            }.any { it }
            if (cleanupFailed) throw IllegalStateException("일부 사진의 저장 또는 정리에 실패했습니다. 갤러리를 확인한 후 다시 촬영해 주세요.", e)
            throw e
        }
    }

    // EXIF 처리 후 최종 JPEG를 한 번만 Android Gallery에 저장합니다.
    fun output(context: Context, file: File, name: String, record: Record, options: Options, rotation: Int = 0, mirror: Boolean = false, publish: Boolean = true): Uri {
        val bitmap = transform(decode(file, options.resize), rotation, mirror)
        // Bitmap을 복사하지 않고 직접 스탬핑합니다.
        try {
            // A blank logo name means no logo; otherwise the file is read from filesDir.
            val logo = options.logo.takeIf(String::isNotBlank)?.let { BitmapFactory.decodeFile(File(context.filesDir, it).absolutePath) }
            try { Stamp.draw(Canvas(bitmap), bitmap.width.toFloat(), bitmap.height.toFloat(), record, options, logo) } finally { logo?.recycle() }
            val stamped = File.createTempFile("photo-stamped-", ".jpg", context.cacheDir)
            try {
                // Encoded at quality 100; compress returning false throws before any metadata is
                // written.
                stamped.outputStream().buffered(64 * 1024).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)) { "이미지 저장 실패" } }
                // normalizeOrientation keeps its default of true, matching pixels already rotated
                // by transform.
                writeMetadata(ExifInterface(stamped), record, includeLocation = Prefs(context).p.getBoolean("includeLocationMetadata", true))
                return storeJpeg(context, stamped, name, publish)
            } finally {
                stamped.delete()
            }
        } finally {
            bitmap.recycle()
        }
    }
}
