package com.talrotix.keyboard.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException

private const val TAG = "TalrotixClips"

/**
 * The sealed history file, and nothing else.
 *
 * Everything that can throw stops here. [load] answers the missing first run and the undecryptable
 * file identically — both are "nothing to show", and the second one also deletes the file.
 */
class ClipStore(private val file: File) {

    /** Read on the main thread and on the disk worker. */
    @Volatile
    var enabled = false

    /**
     * Only saving passes create = true; load builds its own seal from a key it never creates.
     */
    private val seal = ClipSeal {
        ClipKey.get(create = true) ?: throw GeneralSecurityException("the keystore gave no clip key")
    }

    /** Runs on the disk worker; never creates a key. */
    fun load(): List<Clip> {
        // A missing file means a first run: nothing to show, and the keystore is not touched.
        if (!file.exists()) return emptyList()
        return try {
            // A file without its key cannot be opened, so this throw sends it to unreadable, which
            // deletes it.
            val key = ClipKey.get(create = false) ?: throw GeneralSecurityException("the keystore gave no clip key")
            ClipCodec.decode(ClipSeal { key }.open(file.readBytes()))
        } catch (e: GeneralSecurityException) {
            unreadable(e)
        } catch (e: IOException) {
            unreadable(e)
        } catch (e: ProviderException) {
            unreadable(e)
        }
    }

    /**
     * Writes the full list to a partial file first and then replaces the history with it; an empty
     * list deletes the history instead.
     */
    fun save(clips: List<Clip>) {
        // While disabled nothing is written, and an empty list deletes nothing either.
        if (!enabled) return
        if (clips.isEmpty()) {
            file.delete()
            return
        }
        val part = File(file.parentFile, file.name + ".part")
        try {
            part.writeBytes(seal.seal(ClipCodec.encode(clips)))
            // A failed rename becomes an IOException so the partial file is removed like any other
            // failed write.
            if (!part.renameTo(file)) throw IOException("cannot replace $file")
        } catch (e: GeneralSecurityException) {
            failedSave(part, e)
        } catch (e: IOException) {
            failedSave(part, e)
        } catch (e: ProviderException) {
            failedSave(part, e)
        }
    }

    fun exists(): Boolean = file.exists()

    fun wipe() = Companion.wipe(file)

    /**
     * The key is wiped along with the file, so the next save seals under a new key.
     */
    private fun unreadable(e: Exception): List<Clip> {
        Log.w(TAG, "clip history unreadable, deleted", e)
        wipe()
        return emptyList()
    }

    private fun failedSave(part: File, e: Exception) {
        Log.w(TAG, "clip history save", e)
        part.delete()
    }

    companion object {
        const val FILE = "clip_history.sealed"

        fun file(context: Context): File = File(context.noBackupFilesDir, FILE)

        /** Deletes the history, its partial write and the key. */
        fun wipe(context: Context) = wipe(file(context))

        private fun wipe(file: File) {
            file.delete()
            // Also removes a partial file left by an interrupted save.
            File(file.parentFile, file.name + ".part").delete()
            ClipKey.delete()
        }
    }
}
