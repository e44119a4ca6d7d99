package kr.co.daltezo.exifcamera

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for Android's media provider (MediaStore), which Robolectric lacks; the tests and the
 * start register it for the authority "media". It keeps the rows of
 * content://media/external/images/media and content://media/external/downloads in SQLite (_id,
 * _display_name, mime_type, relative_path ending in "/", is_pending, date_added in seconds) and
 * each row's file under filesDir/media, served by the row's URI.
 */
class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.filesDir, "media").apply { mkdirs() }
        db = SQLiteDatabase.create(null)
        listOf("images", "downloads").forEach {
            db.execSQL("CREATE TABLE $it (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, date_added INTEGER)")
        }
        return true
    }

    /** content://media/external/images/media[/id] or content://media/external/downloads[/id]. */
    private fun table(uri: Uri) = if (uri.pathSegments[1] == "downloads") "downloads" else "images"

    private fun file(uri: Uri, id: Long) = File(dir, "${table(uri)}-$id")

    /** A row URI adds "_id = ?" to the selection. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args?.map { it }?.toTypedArray()
        return listOfNotNull("_id = ?", selection?.let { "($it)" }).joinToString(" AND ") to arrayOf(id.toString(), *(args ?: emptyArray()))
    }

    /**
     * Rows with is_pending set come back here like any other, unlike MediaStore, which leaves
     * pending items out of queries by default.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val (w, a) = where(uri, selection, args)
        return db.query(table(uri), projection?.map { it }?.toTypedArray(), w, a, null, null, sortOrder)
    }

    /**
     * Any URI whose second path segment is not downloads, video and audio included, lands in the
     * images table here, unlike MediaStore, which keeps those collections apart.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues()).apply {
            getAsString("relative_path")?.let { if (!it.endsWith("/")) put("relative_path", "$it/") }
            put("date_added", System.currentTimeMillis() / 1000)
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.update(table(uri), values, w, a)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (w, a) = where(uri, selection, args)
        db.query(table(uri), arrayOf("_id"), w, a, null, null, null).use { while (it.moveToNext()) file(uri, it.getLong(0)).delete() }
        return db.delete(table(uri), w, a)
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull()
        if (id == null || query(uri, arrayOf("_id"), null, null, null).use { it.count } == 0) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(uri, id), ParcelFileDescriptor.parseMode(mode))
    }
}
