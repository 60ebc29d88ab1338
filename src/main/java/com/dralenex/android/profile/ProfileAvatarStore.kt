/*
 * Stores one avatar JPEG under the app's files directory and counts each save or removal as a
 * revision in shared preferences, so readers can compare revision() values to notice changes.
 * Saving shrinks and re-encodes the incoming bytes. Broadcast data is made from the stored file by
 * shrinking it further and encoding it again.
 */
package com.dralenex.android.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object ProfileAvatarStore {
    private const val FILE_NAME = "profile_avatar.jpg"
    private const val REVISION_KEY = "dralenex.profileAvatarRevision"
    private const val PREFS_NAME = "dralenex.prefs"

    private fun directory(context: Context): File {
        val dir = File(context.applicationContext.filesDir, "Dralenex")
        dir.mkdirs()
        return dir
    }

    private fun file(context: Context): File =
        File(directory(context), FILE_NAME)

    fun hasSavedAvatar(context: Context): Boolean = file(context).exists()

    fun loadImage(context: Context): Bitmap? {
        val f = file(context)
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }

    fun jpegDataForBroadcast(
        context: Context,
        maxSide: Int = 112,
        compressionQuality: Int = 72
    ): ByteArray? {
        // Returns null when no file exists or the file can't be decoded.
        val img = loadImage(context) ?: return null
        val scaled = downscaled(img, maxSide)
        val out = ByteArrayOutputStream()
        val ok = scaled.compress(Bitmap.CompressFormat.JPEG, compressionQuality, out)
        return if (ok) out.toByteArray() else null
    }

    @Throws(IOException::class)
    fun saveJPEG(context: Context, data: ByteArray) {
        // A decode failure throws IllegalArgumentException before anything is written, so the
        // stored file and the revision stay unchanged.
        val original = BitmapFactory.decodeByteArray(data, 0, data.size)
            ?: throw IllegalArgumentException("Cannot decode JPEG bytes")
        val scaled = downscaled(original, 512)
        val out = ByteArrayOutputStream()
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, 88, out)) {
            throw RuntimeException("Compress failed")
        }
        file(context).writeBytes(out.toByteArray())
        // Bumped after the write, so the revision only moves once the new bytes are on disk.
        bumpRevision(context)
    }

    fun remove(context: Context) {
        runCatching { file(context).delete() }
        // Bumped even when the delete fails or no file existed.
        bumpRevision(context)
    }

    fun revision(context: Context): Int =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(REVISION_KEY, 0)

    private fun bumpRevision(context: Context) {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val current = prefs.getInt(REVISION_KEY, 0)
        // apply() writes to disk asynchronously, but revision() sees the new value at once.
        prefs.edit().putInt(REVISION_KEY, current + 1).apply()
    }

    private fun downscaled(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        // Images already within the bound are returned as is, not copied. For example, 800x600
        // with maxSide 112 gives a scale of 0.14, which makes about 112x84.
        if (longest <= maxSide || longest <= 0) return bitmap
        val scale = maxSide.toFloat() / longest
        val matrix = Matrix().apply { postScale(scale, scale) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
