/*
 * Robolectric tests that load bundled JSON layouts from the app's assets and check the pages built
 * from them. They cover letter pages from AlphaLayouts for text and email fields and with a number
 * row, and a language with its own board. They also cover symbol pages with custom rows and
 * long-press lists, and the editing page from EditPage, both default and stored. Key positions and
 * heights are read as x, y and h values, and the top row is the keys with y of 0.
 */
package com.talrotix.keyboard.layout

import androidx.preference.PreferenceManager
import com.talrotix.keyboard.ime.AlphaLayouts
import com.talrotix.keyboard.ime.FieldKind
import com.talrotix.keyboard.keys.EditPage
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.settings.KeyboardConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutPagesTest {
    private fun load(name: String) = LayoutLoader.load(RuntimeEnvironment.getApplication().assets, "layouts/$name.json")

    /** KeyboardViews.alphaLayout's path, with [arrangement] set. */
    private fun letters(arrangement: String, kind: FieldKind, numberRow: Boolean = false): KeyboardLayout {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously so KeyboardConfig.from reads the new arrangement and number
        // row.
        prefs.edit().putString("pref_key_arrangement", arrangement).putBoolean("pref_number_row", numberRow).commit()
        val config = KeyboardConfig.from(prefs, false)
        // Bundled layout names without ".json" let AlphaLayouts.name choose a file, which build
        // then adapts to the field kind.
        val bundled = app.assets.list("layouts")!!.map { it.removeSuffix(".json") }.toSet()
        return AlphaLayouts.build(load(AlphaLayouts.name(config, bundled)), config, kind)
    }

    @Test fun lettersPagesForTextAndEmailFields() {
        val text = letters("qwerty", FieldKind.TEXT)
        assertEquals("qwerty", text.name)
        assertEquals("qwertyuiop", text.keys.filter { it.y == 0f }.sortedBy { it.x }.joinToString("") { it.output })
        assertEquals(",", text.keys.single { it.id == "comma" }.output)
        // The shift key carries the case cells from LayoutMutations as its alternates.
        assertEquals(LayoutMutations.SHIFT_CASE_CELLS, text.keys.single { it.type == KeyType.SHIFT }.alternates)
        val email = letters("azerty", FieldKind.EMAIL)
        assertEquals("azertyuiop", email.keys.filter { it.y == 0f }.sortedBy { it.x }.joinToString("") { it.output })
        // On email fields the comma key writes "@" and the period key offers domain endings.
        assertEquals("@", email.keys.single { it.id == "comma" }.output)
        assertEquals(listOf(".com", ".net", ".org"), email.keys.single { it.id == "period" }.alternates)
        for (t in listOf(KeyType.SPACE, KeyType.BACKSPACE, KeyType.ENTER, KeyType.EMOJI, KeyType.MODE_SYMBOLS))
            assertTrue(t.name, email.keys.any { it.type == t })
        val numbers = letters("qwerty", FieldKind.TEXT, numberRow = true)
        assertEquals("1234567890", numbers.keys.filter { it.y == 0f }.joinToString("") { it.output })
        // With a number row of digits on top, the lowest key still ends at 1, so the board keeps
        // its unit height.
        assertEquals(1f, numbers.keys.maxOf { it.y + it.h }, 0.001f)
    }

    @Test fun languageWithItsOwnBoardTakesIt() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.edit().putString("pref_language", "ru").putString("pref_key_arrangement", "azerty").commit()
        // "ru" is in the bundled set, so the language's own board wins over the stored azerty, and
        // its keys are Cyrillic.
        val name = AlphaLayouts.name(KeyboardConfig.from(prefs, false), setOf("qwerty", "azerty", "ru"))
        assertEquals("ru", name)
        assertEquals(com.talrotix.keyboard.engine.Alphabet.CYRILLIC, load(name).keys.first().alphabet)
    }

    @Test fun symbolPagesWithCustomRows() {
        val page1 = load("symbols")
        assertEquals(listOf("1 2 3 4 5 6 7 8 9 0", "@ # $ _ & - + ( ) /", "* \" ' : ; ! ?"), SymbolRows.defaults(page1))
        // Rows are given as space-separated outputs, and an empty string keeps the default row, so
        // only rows one and three change.
        val custom = SymbolRows.apply(page1, 1, listOf("€ £ ¥", "", "% ^"))
        assertEquals(listOf("€ £ ¥", "@ # $ _ & - + ( ) /", "% ^"), SymbolRows.defaults(custom))
        // The three-key custom row does not start at the left edge: "€" sits at x 0.35.
        assertEquals(0.35f, custom.keys.first { it.output == "€" }.x, 0.001f)
        assertTrue(custom.keys.any { it.type == KeyType.MODE_SYMBOLS } && custom.keys.any { it.type == KeyType.BACKSPACE })
        val page2 = SymbolRows.apply(load("symbols2"), 2, listOf("< >"))
        // Key ids follow "sym2_" plus row and column, and withLists sets the long-press alternates
        // of a key found by output.
        assertEquals("sym2_1_1", page2.keys.first { it.output == "<" }.id)
        val listed = SymbolRows.withLists(page2, mapOf(">" to listOf("≥", "»")))
        assertEquals(listOf("≥", "»"), listed.keys.first { it.output == ">" }.alternates)
    }

    @Test fun editPageFromDefaultAndStored() {
        val page = EditPage.DEFAULT.layout()
        // The default edit page has 25 keys with ids "edit_" plus row and column. Row 1, column 1
        // selects text.
        assertEquals(25, page.keys.size)
        assertEquals("⬚", page.keys.first { it.id == "edit_1_1" }.label)
        assertEquals(EditorAction.SELECT_MODE.output, page.keys.first { it.id == "edit_1_1" }.output)
        assertEquals("⌃←", page.keys.first { it.id == "edit_3_1" }.label)
        // A stored one-row page round-trips. Labels show an action's symbol, "⌃C" for a ctrl combo
        // and plain text cut to three characters plus an ellipsis, and these keys have h 0.5.
        val stored = EditPage.parse(EditPage(listOf(listOf(EditorAction.UNDO.output, "combo:ctrl+c", "hello"))).serialize())
        val keys = stored.layout().keys.filter { it.type == KeyType.CHAR }
        assertEquals(listOf("↶", "⌃C", "hel…"), keys.map { it.label })
        assertEquals(0.5f, keys[0].h, 0.001f)
    }
}
