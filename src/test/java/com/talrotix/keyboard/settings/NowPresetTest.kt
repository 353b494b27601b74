/*
 * Checks how a stored preset value and an optional custom pattern resolve to a NowFormat for each
 * Kind of date, time and timestamp setting.
 */
package com.talrotix.keyboard.settings

import com.talrotix.keyboard.settings.NowPreset.Kind
import org.junit.Assert.assertEquals
import org.junit.Test

class NowPresetTest {
    @Test
    fun valuesAreLookedUpWithinTheKind() {
        // The same value "iso" gives a different preset for each kind. For TIME it gives PHONE,
        // and "system" on STAMP gives STAMP_ISO.
        assertEquals(NowPreset.DATE_ISO, Kind.DATE.preset("iso"))
        assertEquals(NowPreset.STAMP_ISO, Kind.STAMP.preset("iso"))
        assertEquals(NowPreset.PHONE, Kind.TIME.preset("iso"))
        assertEquals(NowPreset.STAMP_ISO, Kind.STAMP.preset("system"))
    }

    @Test
    fun customFallsBackToTheDefaultUnlessUsable() {
        // custom uses the given pattern only when it is usable. An unusable or null pattern gives
        // the kind's default: Phone for DATE and the full pattern for STAMP.
        assertEquals(NowFormat.Pattern("DD.MM"), Kind.DATE.resolve("custom", "DD.MM"))
        assertEquals(NowFormat.Phone, Kind.DATE.resolve("custom", "--"))
        assertEquals(NowFormat.Pattern("YYYY-MM-DD HH:mm:ss"), Kind.STAMP.resolve("custom", null))
        // A value other than custom ignores the pattern argument, as does a null value for TIME.
        assertEquals(NowFormat.Pattern("HH:mm:ss"), Kind.TIME.resolve("hms", "DD"))
        assertEquals(NowFormat.Phone, Kind.TIME.resolve(null, null))
    }
}
