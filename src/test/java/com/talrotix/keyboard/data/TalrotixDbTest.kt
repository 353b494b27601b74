/*
 * Exercises each Room DAO against a fresh in-memory TalrotixDb per test. Learned words, learned
 * pairs and emoji uses accumulate counts by upsert, blocked words keep one entry per repeat, and
 * chord shortcuts replace on repeat. Expansion assignment replaces a trigger's rows and rolls back
 * whole when any insert fails.
 */
package com.talrotix.keyboard.data

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TalrotixDbTest {

    /**
     * Main-thread queries are allowed so the DAO calls can run directly in the test body; the
     * database is closed after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TalrotixDb::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun learnedWords() {
        val dao = db.userWords()
        dao.upsertAdd("cat", "en", 1, 10)
        // A second add of the same word and language sums the counts to 2, keeps the first stamp
        // 10 as addedAt and moves updatedAt to 20.
        dao.upsertAdd("cat", "en", 1, 20)
        dao.upsertAdd("dog", "en", 5, 20)
        dao.upsertAdd("chat", "fr", 9, 20)
        assertEquals(2, dao.storedCount("cat", "en"))
        // Only English rows count, and dog's count of 5 ranks it above cat's 2.
        assertEquals(listOf("dog", "cat"), dao.topN("en", 10).map { it.word })
        dao.setCase("cat", "en", "Cat", 3)
        val cat = dao.withCapitals("en", 10).single()
        assertEquals(listOf("Cat", 3, 10L, 20L), listOf(cat.display, cat.caseVotes, cat.addedAt, cat.updatedAt))
        dao.delete("cat", "en")
        assertNull(dao.storedCount("cat", "en"))
    }

    @Test
    fun countsNeverGoNegativeAndUnlearningCreatesNoRow() {
        val dao = db.userWords()
        dao.upsertAdd("cat", "en", 2, 1)
        // Adding minus 5 to a count of 2 gives 0, not minus 3.
        dao.upsertAdd("cat", "en", -5, 2)
        assertEquals(0, dao.storedCount("cat", "en"))
        // A negative add for a word with no row leaves it absent.
        dao.upsertAdd("gnu", "en", -1, 2)
        assertNull(dao.storedCount("gnu", "en"))
        // With cat at count 0 and no row for gnu, mergeable returns nothing.
        assertEquals(emptyList<UserWord>(), dao.mergeable("en", 2, 10))
        db.userBigrams().upsertAdd("a", "b", "en", -1, 2)
        assertEquals(emptyList<UserBigram>(), db.userBigrams().topN("en", 10))
    }

    @Test
    fun learnedPairs() {
        val dao = db.userBigrams()
        dao.upsertAdd("good", "morning", "en", 1, 1)
        dao.upsertAdd("good", "morning", "en", 1, 2)
        dao.upsertAdd("good", "night", "en", 1, 2)
        val top = dao.topN("en", Int.MAX_VALUE)
        assertEquals(UserBigram("good", "morning", "en", 2, 2), top.first())
        assertEquals(2, top.size)
    }

    @Test
    fun blockedWords() {
        val dao = db.blockedWords()
        dao.block("darn", "en", 1)
        // Blocking the same word twice leaves one English entry.
        dao.block("darn", "en", 2)
        dao.block("zut", "fr", 1)
        assertEquals(listOf("darn"), dao.wordsForLanguage("en"))
        assertEquals(setOf("darn", "zut"), dao.allWords().toSet())
    }

    @Test
    fun expansions() {
        val dao = db.expansions()
        // Targets are stored with their list position as index, 0 and 1 here.
        dao.assign("brb", listOf("be right back", "BRB"))
        dao.assign("omw", listOf("on my way"))
        assertEquals(listOf(Expansion("brb", 0, "be right back"), Expansion("brb", 1, "BRB"), Expansion("omw", 0, "on my way")), dao.all())
        // Reassigning a trigger replaces all of its earlier targets.
        dao.assign("brb", listOf("back soon"))
        assertEquals(listOf("back soon"), dao.all().filter { it.trigger == "brb" }.map { it.target })
    }

    @Test
    fun conflictingInsertRollsBack() {
        val dao = db.expansions()
        dao.assign("brb", listOf("be right back"))
        try {
            // Both rows share trigger and index, so the insert fails on a constraint.
            dao.insert(listOf(Expansion("x", 0, "a"), Expansion("x", 0, "b")))
            fail()
        } catch (e: SQLiteConstraintException) {
        }
        // A row that aborts its insert makes assign undo its delete too.
        db.openHelper.writableDatabase.execSQL(
            "CREATE TRIGGER no_boom BEFORE INSERT ON expansions WHEN NEW.target = 'boom' BEGIN SELECT RAISE(ABORT, 'boom'); END")
        try {
            dao.assign("brb", listOf("ok", "boom"))
            fail()
        } catch (e: SQLiteConstraintException) {
        }
        // The earlier target survives, so both the delete and the ok row were undone.
        assertEquals(listOf(Expansion("brb", 0, "be right back")), dao.all())
    }

    @Test
    fun emojiUsesAndChords() {
        db.emojiUses().upsertAdd("🙂", 1, 5)
        db.emojiUses().upsertAdd("🙂", 1, 6)
        db.emojiUses().upsertAdd("🎉", 1, 7)
        // The emoji used twice comes first and carries the later stamp 6.
        assertEquals(listOf(EmojiUse("🙂", 2, 6), EmojiUse("🎉", 1, 7)), db.emojiUses().topN(24))
        db.chordShortcuts().assign("ab", "alpha")
        // A second assign to ab replaces alpha with beta rather than adding a row.
        db.chordShortcuts().assign("ab", "beta")
        db.chordShortcuts().assign("cd", "gamma")
        assertEquals(listOf(ChordShortcut("ab", "beta"), ChordShortcut("cd", "gamma")), db.chordShortcuts().all())
    }
}
