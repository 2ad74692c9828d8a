/*
 * Stand-in for the phone's media store (the "media" provider behind MediaStore) under Robolectric:
 * the app's saveMedia inserts into it and writes the file, a gallery pick reads from it. Items are
 * kept in memory with their files in the app's cache; set up with Robolectric.setupContentProvider.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class Gallery : ContentProvider() {
    private class Item(val collection: Uri, val name: String, val mime: String, val file: File)

    private val items = mutableMapOf<Long, Item>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = items.size + 1L
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "item-$id"
        val file = File(context!!.cacheDir, "gallery-$id-$name").apply { createNewFile() }
        items[id] = Item(uri, name, values?.getAsString(MediaStore.MediaColumns.MIME_TYPE).orEmpty(), file)
        return ContentUris.withAppendedId(uri, id)
    }

    private fun item(uri: Uri) = items[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())

    override fun getType(uri: Uri) = items[ContentUris.parseId(uri)]?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(item(uri).file, ParcelFileDescriptor.parseMode(mode))

    /** The items of a collection: _id, display name, MIME type and size. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE)).apply {
            items.filterValues { it.collection == uri }.forEach { (id, item) -> addRow(arrayOf(id, item.name, item.mime, item.file.length())) }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
