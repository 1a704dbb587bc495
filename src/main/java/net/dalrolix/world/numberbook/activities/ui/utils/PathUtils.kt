package net.dalrolix.world.numberbook.activities.ui.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object PathUtils {
    /**
     * The file path behind a file or media Uri, or null when the provider gives none.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column >= 0 && it.moveToFirst()) return it.getString(column)
        }
        return null
    }
}
