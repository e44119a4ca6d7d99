/*
 * Pairs a media-store content URI with the display name used when listing the photo.
 */
package kr.co.daltezo.exifcamera

import android.net.Uri

data class AlbumPhoto(
    val uri: Uri,
    val name: String
)
