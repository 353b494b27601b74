/*
 * Tests LinkCleaner, which removes tracking query parameters from links while keeping the other
 * parameters, the fragment and the surrounding text. They cover whole-text cleaning, single URLs,
 * parameters stripped only on their own site, and cleaning the last link typed before the caret.
 */
package com.talrotix.keyboard.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinkCleanerTest {
    @Test
    fun stripsTrackingKeepingTheRest() {
        // utm_ parameters go whatever their letter case, id=3 stays, and the sentence's final
        // period is left outside the link.
        assertEquals(
            "see https://ex.com/a?id=3#top.",
            LinkCleaner.clean("see https://ex.com/a?utm_source=x&UTM_Medium=y&id=3#top."),
        )
        assertEquals("https://ex.com/", LinkCleaner.cleanUrl("https://ex.com/?fbclid=1"))
        assertEquals("https://ex.com/p?q=1", LinkCleaner.cleanUrl("https://ex.com/p?q=1"))
        // Text after '#' is the fragment, so a utm_ name there is kept.
        assertEquals("https://ex.com/#a?utm_x=1", LinkCleaner.cleanUrl("https://ex.com/#a?utm_x=1"))
    }

    @Test
    fun siteParametersOnlyOnThatSiteAndItsSubdomains() {
        assertEquals("https://m.youtube.com/watch?v=abc", LinkCleaner.cleanUrl("https://m.youtube.com/watch?v=abc&si=XYZ"))
        // "si" is dropped only on youtube.com and its subdomains. notyoutube.com merely ends with
        // the same letters, so it keeps it.
        assertEquals("https://notyoutube.com/w?si=1", LinkCleaner.cleanUrl("https://notyoutube.com/w?si=1"))
        // User info and an explicit port do not stop the host match: s is removed from the x.com
        // link and q=2 kept.
        assertEquals("https://u@www.x.com:443/p?q=2", LinkCleaner.cleanUrl("https://u@www.x.com:443/p?s=1&q=2"))
    }

    @Test
    fun lastLinkBeforeTheCaret() {
        val before = "go https://ex.com/?gclid=1  "
        // The first value counts characters back from the caret. The 23-character link plus its 2
        // trailing spaces gives 25, which is the whole text after "go ", and the spaces are
        // written back after the cleaned link.
        assertEquals(LinkCleaner.Replacement(before.length - 3, "https://ex.com/  "), LinkCleaner.cleanLastLink(before))
        // A link with nothing to strip, or text without a link, gives null, so there is nothing to
        // replace.
        assertNull(LinkCleaner.cleanLastLink("https://ex.com/?a=1"))
        assertNull(LinkCleaner.cleanLastLink("plain words "))
    }
}
