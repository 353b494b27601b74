package com.talrotix.keyboard.ime

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import com.talrotix.keyboard.settings.BackdropStore
import java.util.concurrent.Executors

/**
 * Decodes the backdrop image off the main thread. Every load re-checks the (night/current) stamp
 * before applying, so a load overtaken by a newer selection — or deselection — never restores a
 * backdrop that was already replaced.
 */
class BackdropLoader(private val context: Context, private val main: Handler) {

    var bitmap: Bitmap? = null
        private set

    private var stamp: String? = null

    /**
     * One thread, so decodes run in submission order.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "talrotix-backdrop") }

    /** Point the surface at (night, current). [onReady] fires after every apply — including the
     * immediate clear when [current] is empty — so the caller can rebuild its content cache. */
    fun refresh(current: String, night: Boolean, onReady: () -> Unit) {
        // The night flag is part of the stamp, so flipping day/night with the same selection
        // reloads. An empty selection maps to "" whatever the night flag.
        val s = if (current.isEmpty()) "" else "$night/$current"
        // An unchanged stamp skips both reload and onReady, including repeated clears.
        if (s == stamp) return
        stamp = s
        if (s.isEmpty()) {
            bitmap = null
            onReady()
            return
        }
        io.execute {
            val decoded = BackdropStore.load(context, night)
            main.post {
                // Runs on the main thread, where refresh writes stamp. A decode overtaken by a
                // newer refresh is dropped here.
                if (stamp == s) {
                    bitmap = decoded
                    onReady()
                }
            }
        }
    }

    fun shutdown() {
        io.shutdown()
    }
}
