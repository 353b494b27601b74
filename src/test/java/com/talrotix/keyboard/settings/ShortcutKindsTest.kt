/*
 * Checks that encoding a decoded key gives back the same output for every key on the default edit
 * page. It also checks how decode and encode treat a combo string, null, a non-ASCII control key
 * and empty text.
 */
package com.talrotix.keyboard.settings

import com.talrotix.keyboard.keys.EditPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShortcutKindsTest {
    @Test fun everyDefaultEditPageKeyDecodesAndEncodesBack() {
        for (output in EditPage.DEFAULT.rows.flatten()) {
            val (kind, text) = ShortcutKinds.decode(output)
            assertEquals(output, ShortcutKinds.encode(kind, text))
        }
        // A combo:ctrl+ prefix decodes to CtrlKey with only the key name after the plus sign.
        assertEquals(ShortcutKind.CtrlKey to "left", ShortcutKinds.decode("combo:ctrl+left"))
        // decode of null gives Text with empty text, yet encoding empty Text gives null, so that
        // pair does not round-trip.
        assertEquals(ShortcutKind.Text to "", ShortcutKinds.decode(null))
        // A control key that is not a plain ASCII name cannot be encoded and gives null.
        assertNull(ShortcutKinds.encode(ShortcutKind.CtrlKey, "é"))
        assertNull(ShortcutKinds.encode(ShortcutKind.Text, ""))
    }
}
