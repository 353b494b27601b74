package com.talrotix.keyboard.settings

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.talrotix.keyboard.R
import kotlin.concurrent.thread

/**
 * The keyboard's settings: R.xml.keyboard_prefs, one screen at a time. [EXTRA_SCREEN] opens a
 * nested screen and [EXTRA_REVEAL] scrolls to a row and flashes it, on a fresh start and when the
 * keyboard sends them to an open settings activity.
 */
class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The one-time migrations run before any value is shown; they touch the database, which
        // Room refuses on the main thread.
        thread { KeyboardConfig.migrate(applicationContext) }.join()
        setTitle(R.string.settings_title)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(EditText(context).apply { id = R.id.settings_try_field; setHint(R.string.settings_try_hint) })
            addView(
                FrameLayout(context).apply { id = R.id.settings_body },
                LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f),
            )
        })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_body, KeyboardPrefsFragment.forScreen(null))
                .commitNow()
            open(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    /** Opens the screen the intent names, or the one holding the row to reveal. */
    private fun open(intent: Intent) {
        val reveal = intent.getStringExtra(EXTRA_REVEAL)
        val screen = intent.getStringExtra(EXTRA_SCREEN) ?: reveal?.let {
            val root = PreferenceManager(this).inflateFromResource(this, R.xml.keyboard_prefs, null)
            SettingsIndex.screenOf(root, it)
        }
        if (screen == null && reveal == null) return
        val fragment = if (screen == null) current() else KeyboardPrefsFragment.forScreen(screen).also {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_body, it)
                .addToBackStack(screen)
                .commit()
            supportFragmentManager.executePendingTransactions()
        }
        if (reveal != null) fragment?.reveal(reveal)
    }

    private fun current() = supportFragmentManager.findFragmentById(R.id.settings_body) as? KeyboardPrefsFragment

    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings_body, KeyboardPrefsFragment.forScreen(pref.key))
            .addToBackStack(pref.key)
            .commit()
        return true
    }

    companion object {
        const val EXTRA_SCREEN = "com.talrotix.keyboard.settings.SCREEN"
        const val EXTRA_REVEAL = "com.talrotix.keyboard.settings.REVEAL"
    }
}
