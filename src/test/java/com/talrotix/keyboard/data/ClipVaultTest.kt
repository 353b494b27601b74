package com.talrotix.keyboard.data

import android.os.Looper
import com.talrotix.keyboard.stubs.StubKeystore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipVaultTest {

    private val app = RuntimeEnvironment.getApplication()
    private val file = ClipStore.file(app)

    @Before
    fun keystore() {
        StubKeystore.install()
        // ClipVault is process-wide and keeps the store of the first app it met: point it at this test's files.
        ClipVault::class.java.getDeclaredField("store").apply { isAccessible = true }.set(ClipVault, null)
    }

    /** Runs the main looper until [done]; the disk worker runs on its own thread. */
    private fun await(done: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun clipHistory() {
        val now = System.currentTimeMillis()
        ClipVault.configure(app, true, false, "test")
        assertTrue(ClipVault.keep(app, "alpha", now))
        assertTrue(ClipVault.keep(app, "beta", now + 1))
        assertEquals(listOf("beta", "alpha"), ClipVault.live(app, now + 2).map { it.text })
        // A second store over the same file, as a new process would have.
        val reader = ClipStore(file)
        await { reader.load().size == 2 }
        assertEquals(listOf("beta", "alpha"), reader.load().map { it.text })
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("alpha"))

        assertEquals(emptyList<Clip>(), ClipVault.live(app, now + 1 + ClipRules.ttl(false)))
        await { !file.exists() }

        assertTrue(ClipVault.keep(app, "gamma", System.currentTimeMillis()))
        await { file.exists() }
        ClipVault.configure(app, false, false, "test")
        // The worker deletes the file, then the key.
        await { !file.exists() && ClipKey.get(create = false) == null }
        assertEquals(emptyList<Clip>(), ClipVault.live(app, System.currentTimeMillis()))
    }

    @Test
    fun unreadableFileIsDeletedAndLoadsEmpty() {
        ClipKey.get(create = true)
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(40) { it.toByte() })
        assertEquals(emptyList<Clip>(), ClipStore(file).load())
        assertFalse(file.exists())
        assertNull(ClipKey.get(create = false))
    }
}
