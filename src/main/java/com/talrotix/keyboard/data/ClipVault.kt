package com.talrotix.keyboard.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talrotix.keyboard.engine.DecodeTrace
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The process-wide clipboard history.
 *
 * The file is only touched on the disk worker; loaded clips are restored on the main thread.
 */
object ClipVault {

    @Volatile
    internal var shortLife = false

    /**
     * The lambda reads shortLife when called, so a later configure changes the lifetime without a
     * new history.
     */
    private val history = ClipHistory { ClipRules.ttl(shortLife) }
    private var store: ClipStore? = null

    /** Whether a load was already started since the history was last turned on. */
    private var loadAsked = false

    private val main = Handler(Looper.getMainLooper())

    /** Seals, decrypts and writes off the main thread. */
    private val disk = Executors.newSingleThreadExecutor { Thread(it, "talrotix-clips").apply { isDaemon = true } }

    private fun store(context: Context): ClipStore = store ?: ClipStore(ClipStore.file(context.applicationContext)).also { store = it }

    /** [shortLife] selects the shorter lifetime for kept clips. */
    fun configure(context: Context, enabled: Boolean, shortLife: Boolean, why: String) {
        this.shortLife = shortLife
        val store = store(context)
        if (!enabled) {
            // This is read before the flags are cleared, so a history that was on is wiped even if
            // the file is not there yet.
            val held = store.enabled || history.size > 0
            store.enabled = false
            history.clear()
            loadAsked = false
            // Saves queued earlier still run first on the single worker. They find enabled false
            // and return, so nothing is written after this wipe.
            disk.execute {
                if (held || store.exists()) {
                    store.wipe()
                    DecodeTrace.log { "  clip wipe why=$why" }
                }
            }
            return
        }
        store.enabled = true
        // Only one load per enable. Repeated configure(true) calls do not reload, and turning off
        // resets this.
        if (loadAsked) return
        loadAsked = true
        disk.execute {
            val found = store.load()
            main.post {
                // Turned off while loading: the loaded clips must not come back.
                if (!store.enabled) return@post
                history.restore(found, System.currentTimeMillis())
                DecodeTrace.log { "  clip load n=${found.size} live=${history.size} expired=${history.expiredLast}" }
                // Rewrites the file with only the live clips, so clips that expired while stored
                // leave the disk.
                save(store)
            }
        }
    }

    /** Whether the clip was kept. */
    fun keep(context: Context, text: String, now: Long): Boolean {
        val store = store(context)
        if (!store.enabled || !history.add(text, now)) return false
        save(store)
        return true
    }

    /** The live clips at [now]; saves again when some of them expired. */
    fun live(context: Context, now: Long): List<Clip> {
        val live = history.live(now)
        // expiredLast counts what the live call just above dropped.
        if (history.expiredLast > 0) {
            val expired = history.expiredLast
            DecodeTrace.log { "  clip expired n=$expired" }
            save(store(context))
        }
        return live
    }

    fun delete(context: Context, id: Long) {
        if (history.delete(id)) save(store(context))
    }

    /** Drops the history and wipes the file and its key. */
    fun clear(context: Context, why: String) {
        // enabled is unchanged, so later kept clips are saved again under a new key.
        history.clear()
        val store = store(context)
        disk.execute {
            store.wipe()
            DecodeTrace.log { "  clip wipe why=$why" }
        }
    }

    /** The snapshot is taken now; the write happens on the disk worker. */
    private fun save(store: ClipStore) {
        // The snapshot is taken on the calling thread, so the disk worker never reads the history.
        val snapshot = history.live(System.currentTimeMillis())
        disk.execute { store.save(snapshot) }
    }
}
