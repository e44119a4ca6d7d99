/*
 * Copies one image into Downloads/EXIF Camera through the media store and returns the new URI. The
 * entry is created as pending, filled, then published, and any failure after the insert deletes it
 * and rethrows.
 */
package kr.co.daltezo.exifcamera

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

object DownloadPhotos {
    fun copy(c: Context, source: Uri): Uri {
        val r = c.contentResolver
        // Keeps the source's display name, or uses a timestamped name when the query returns null
        // or no row.
        val name = r.query(source, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: "EXIF_${System.currentTimeMillis()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "image/jpeg")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/EXIF Camera")
            // The pending flag hides the entry from other apps until the copy completes.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("다운로드 저장 공간을 확인해 주세요")
        try {
            // copyTo returns the number of bytes copied, using a 64 KiB buffer.
            val copied = requireNotNull(r.openInputStream(source)).use { input ->
                requireNotNull(r.openOutputStream(uri, "w")).use { output -> input.copyTo(output, 65536) }
            }
            // An empty source counts as a failure, so no zero-byte file is published.
            if (copied <= 0L) throw IllegalStateException("사진이 비어 있습니다")
            val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            // Exactly one row must change; otherwise check throws and the catch removes the entry.
            check(r.update(uri, done, null, null) == 1)
            return uri
        } catch (e: Exception) {
            // Removes the half-written pending entry so none is left behind, then rethrows the
            // original error.
            r.delete(uri, null, null)
            throw e
        }
    }
}
