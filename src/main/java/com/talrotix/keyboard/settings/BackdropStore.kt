package com.talrotix.keyboard.settings

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.content.SharedPreferences

import com.talrotix.keyboard.ui.BackdropFit

import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Files backing the keyboard backdrop: the day image, the night image and a
 * pending import.
 */
object BackdropStore {

    private const val FILE = "keyboard_backdrop.jpg"
    private const val NIGHT_FILE = "keyboard_backdrop_night.jpg"
    private const val PENDING = "keyboard_backdrop_pending.jpg"
    private const val QUALITY = 90

    fun file(context: Context, night: Boolean = false): File =
        File(context.filesDir, if (night) NIGHT_FILE else FILE)

    /**
     * A freshly imported image waits here until the crop screen hands it back.
     */
    fun pendingFile(context: Context): File = File(context.filesDir, PENDING)

    /**
     * Both the preference and the file must be present. Either one alone counts as no backdrop.
     */
    fun isSet(context: Context, prefs: SharedPreferences, night: Boolean = false): Boolean =
        !LookSets.view(prefs, night).getString("pref_backdrop", "").isNullOrEmpty() && file(context, night).exists()

    /**
     * Downscale so the longest side is at most [maxLong], turn it upright and
     * persist it as the pending JPEG.
     */
    @Throws(IOException::class)
    fun import(context: Context, uri: Uri, maxLong: Int) {
        val cr = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only pass decodes no pixels. A stream that is not an image leaves the sizes at
        // zero or below.
        cr.openSource(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("the file has no image bounds")

        // The orientation tag is read before decoding; a file that cannot
        // answer is still a valid image.
        val turn = try {
            // Each decode consumes its stream, so the source is reopened for the orientation tag
            // and again for the pixels.
            cr.openSource(uri).use {
                BackdropFit.degreesFor(
                    ExifInterface(it).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            }
        } catch (e: IOException) { 0 }

        val opts = BitmapFactory.Options().apply {
            // The sample size only brings the image near maxLong in powers of two. The exact cap
            // comes from the scaling below.
            inSampleSize = BackdropFit.sampleSize(bounds.outWidth, bounds.outHeight, maxLong)
        }
        var bitmap = cr.openSource(uri).use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw IOException("cannot decode $uri")

        // inSampleSize only decodes in powers of two, which seldom lands on the
        // target; this is what makes the cap real.
        val (w, h) = BackdropFit.scaledSize(bitmap.width, bitmap.height, maxLong)
        if (w != bitmap.width || h != bitmap.height) {
            val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
            // createScaledBitmap may return the same instance. Recycling it then would destroy the
            // result.
            if (scaled !== bitmap) bitmap.recycle()
            bitmap = scaled
        }

        // Bake the turn into the pixels so every reader gets an upright file.
        if (turn != 0) {
            // Filtering is turned on so that turns other than right angles still look smooth.
            val upright = Matrix().apply { postRotate(turn.toFloat()) }
                .let { Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, it, true) }
            if (upright !== bitmap) bitmap.recycle()
            bitmap = upright
        }

        // Write beside the target file first so a failed write cannot cost the
        // image already there.
        val tmp = File(context.filesDir, "$PENDING.tmp")
        try {
            tmp.outputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) throw IOException("cannot write")
            }
        } finally {
            // The bitmap is released whether or not the write succeeds.
            bitmap.recycle()
        }
        // The temporary file and the pending file share filesDir, so the rename stays in one
        // directory.
        replace(tmp, pendingFile(context))
    }

    /** Opens [uri], failing if the resolver gives no stream. */
    private fun ContentResolver.openSource(uri: Uri): InputStream =
        openInputStream(uri) ?: throw IOException("cannot open $uri")

    /**
     * Copy the already-downscaled day file into the night slot — no re-decode.
     */
    fun copyDayToNight(context: Context): Boolean {
        val day = file(context)
        if (!day.exists()) return false
        // A suffix separate from the other temporary names keeps a copy from colliding with an
        // import or a restore.
        val tmp = File(context.filesDir, "$NIGHT_FILE.copy")
        return try {
            day.copyTo(tmp, overwrite = true)
            // The bytes are copied to the side first so the night file is never left half-written.
            replace(tmp, file(context, true))
            true
        } catch (e: IOException) { tmp.delete(); false }
    }

    /** Move the pending image into the day or night slot; false if there is none or the move fails. */
    fun commitPending(context: Context, night: Boolean = false): Boolean {
        val pending = pendingFile(context)
        if (!pending.exists()) return false
        // When the move fails, replace deletes the pending file, so no pending image remains
        // afterwards.
        return try { replace(pending, file(context, night)); true }
        catch (e: IOException) { false }
    }

    fun dropPending(context: Context) { pendingFile(context).delete() }

    /**
     * Swap [from] in for [to]. On failure [from] is deleted and the failure is
     * thrown.
     */
    @Throws(IOException::class)
    private fun replace(from: File, to: File) {
        // On success [from] no longer exists under its old name.
        if (!from.renameTo(to)) {
            from.delete()
            throw IOException("cannot replace $to")
        }
    }

    /**
     * The stored JPEG, byte for byte, or null if there is none.
     *
     * Nothing is decoded and nothing is re-encoded.
     */
    fun bytes(context: Context, night: Boolean = false): ByteArray? = try {
        // A missing file gives null without trying a read.
        file(context, night).takeIf { it.exists() }?.readBytes()
    } catch (e: IOException) {
        null
    }

    /**
     * Make [jpeg] this backdrop.  Bounds are checked before anything touches
     * disk, so bytes that decode to no image cannot arrive as a backdrop that
     * decodes to none.
     */
    @Throws(IOException::class)
    fun restore(context: Context, jpeg: ByteArray, night: Boolean = false) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image")
        // The temporary name follows the target, so day and night restores never share a file.
        val tmp = File(context.filesDir, "${file(context, night).name}.restore")
        try {
            tmp.writeBytes(jpeg)
        } catch (e: IOException) {
            tmp.delete()
            throw e
        }
        replace(tmp, file(context, night))
    }

    /**
     * Removing either variant also discards any import still waiting for its crop.
     */
    fun remove(context: Context, night: Boolean = false) { file(context, night).delete(); dropPending(context) }

    /** The decoded backdrop, or null if there is none to decode. */
    fun load(context: Context, night: Boolean = false): Bitmap? {
        val file = file(context, night)
        if (!file.exists()) return null
        // RGB_565 halves the memory of the held bitmap; a wallpaper needs no alpha.
        return try {
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.RGB_565
            })
        } catch (e: OutOfMemoryError) {
            // Treated as no backdrop.
            null
        }
    }
}
