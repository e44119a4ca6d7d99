/*
 * Lists the images the media store keeps in the Pictures/EXIF Camera folder, newest first, as
 * content URIs with their display names.
 */
package kr.co.daltezo.exifcamera

import android.content.ContentUris
import android.content.Context
import android.os.Environment
import android.provider.MediaStore

object AppAlbum {
    fun read(c: Context): List<AlbumPhoto> {
        val result = ArrayList<AlbumPhoto>()
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
        // Pending rows are left out because they are still being written, and the relative path
        // must match exactly, so subfolders are not included.
        val selection =
            MediaStore.Images.Media.RELATIVE_PATH + " = ? AND " + MediaStore.Images.Media.IS_PENDING + " = 0"
        val args = arrayOf(Environment.DIRECTORY_PICTURES + "/EXIF Camera/")
        // Rows with the same DATE_ADDED are ordered by descending ID, so the order stays stable.
        val cursor = c.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            args,
            MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC"
        )
        // A null cursor gives an empty list.
        cursor?.use {
            while (it.moveToNext()) {
                // Column 0 is _ID and column 1 is DISPLAY_NAME, following the projection order.
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0))
                result.add(AlbumPhoto(uri, it.getString(1)))
            }
        }
        return result
    }
}
