/*
 * Implements the user-word DAO on a Room database. Each write acquires a reusable prepared
 * statement, binds its arguments, runs it in its own transaction and releases it. Each read binds
 * a pooled query, walks the cursor and turns rows into UserWord objects or a single count.
 * upsertAdd runs the interface's insert-then-add body inside one outer transaction, so the two
 * writes commit together or not at all.
 */
package com.talrotix.keyboard.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every method runs on the calling thread and is blocked while a suspending transaction is active.
 */
public final class UserWordDao_Impl implements UserWordDao {
  private final RoomDatabase __db;

  /**
   * Each shared statement compiles its SQL once and hands it out through acquire; every acquire
   * must be matched by a release, or later callers get a fresh statement instead of the cached
   * one.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetCase;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfInsertEmpty;

  private final SharedSQLiteStatement __preparedStmtOfAddTo;

  public UserWordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfSetCase = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders are display, votes, word, lang, in that order, and setCase binds indexes 1
        // to 4 to match.
        return "UPDATE user_words SET display = ?, caseVotes = ? WHERE word = ? AND lang = ?";
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user_words WHERE word = ? AND lang = ?";
      }
    };
    this.__preparedStmtOfInsertEmpty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The time is bound twice, for updatedAt and addedAt. OR IGNORE leaves an existing row and
        // its count untouched, so a following addTo adds to the old count instead of resetting it.
        return "INSERT OR IGNORE INTO user_words (word, lang, frequency, updatedAt, caseVotes, addedAt) VALUES (?, ?, 0, ?, 0, ?)";
      }
    };
    this.__preparedStmtOfAddTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The clamp holds the count at zero: a stored 3 with delta -5 gives MAX(-2, 0) = 0.
        return "UPDATE user_words SET frequency = MAX(frequency + ?, 0), updatedAt = ? WHERE word = ? AND lang = ?";
      }
    };
  }

  @Override
  public void upsertAdd(final String word, final String lang, final int delta, final long now) {
    // Runs the interface's default implementation inside a single transaction
    __db.beginTransaction();
    try {
      // The default body calls insertEmpty and addTo on this object, so their own transactions
      // nest inside this one. With delta 0 or less and no row, nothing is inserted and the UPDATE
      // matches no row, so no row is created.
      UserWordDao.DefaultImpls.upsertAdd(this, word, lang, delta, now);
      __db.setTransactionSuccessful();
    } finally {
      // Without setTransactionSuccessful, which an exception skips, this rolls back both nested
      // writes.
      __db.endTransaction();
    }
  }

  @Override
  public void setCase(final String word, final String lang, final String display, final int votes) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCase.acquire();
    // A null display is bound as SQL NULL, which drops the row from withCapitals' display IS NOT
    // NULL filter.
    if (display == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, display);
    }
    _stmt.bindLong(2, votes);
    _stmt.bindString(3, word);
    _stmt.bindString(4, lang);
    __execute(__preparedStmtOfSetCase, _stmt);
  }

  @Override
  public void delete(final String word, final String lang) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    _stmt.bindString(1, word);
    _stmt.bindString(2, lang);
    __execute(__preparedStmtOfDelete, _stmt);
  }

  @Override
  public void insertEmpty(final String word, final String lang, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfInsertEmpty.acquire();
    _stmt.bindString(1, word);
    _stmt.bindString(2, lang);
    _stmt.bindLong(3, now);
    _stmt.bindLong(4, now);
    __execute(__preparedStmtOfInsertEmpty, _stmt);
  }

  @Override
  public void addTo(final String word, final String lang, final int delta, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAddTo.acquire();
    _stmt.bindLong(1, delta);
    _stmt.bindLong(2, now);
    _stmt.bindString(3, word);
    _stmt.bindString(4, lang);
    __execute(__preparedStmtOfAddTo, _stmt);
  }

  /** Runs a bound statement in its own transaction and releases it on every path. */
  private void __execute(final SharedSQLiteStatement shared, final SupportSQLiteStatement _stmt) {
    try {
      __db.beginTransaction();
      try {
        // The affected-row count is ignored, so an UPDATE or DELETE that matches no row finishes
        // quietly.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The release sits in the outer finally, so the statement goes back even when beginning or
      // ending the transaction throws.
      shared.release(_stmt);
    }
  }

  @Override
  public Integer storedCount(final String word, final String lang) {
    final String _sql = "SELECT frequency FROM user_words WHERE word = ? AND lang = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, word);
    _statement.bindString(2, lang);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // No row and a NULL frequency both give null. A stored count of 0 comes back as 0, so
      // callers can tell a missing word from one counted down to zero.
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getInt(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Release hands the query object back to Room's pool, so it must come after the cursor is
      // closed.
      _statement.release();
    }
  }

  @Override
  public List<UserWord> topN(final String lang, final int limit) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_words WHERE lang = ? ORDER BY frequency DESC LIMIT ?", 2);
    _statement.bindString(1, lang);
    // The limit is bound as a long. SQLite treats a negative LIMIT as no limit.
    _statement.bindLong(2, limit);
    return __rows(_statement);
  }

  @Override
  public List<UserWord> withCapitals(final String lang, final int limit) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_words WHERE lang = ? AND display IS NOT NULL ORDER BY frequency DESC LIMIT ?", 2);
    _statement.bindString(1, lang);
    _statement.bindLong(2, limit);
    return __rows(_statement);
  }

  @Override
  public List<UserWord> mergeable(final String lang, final int minCount, final int limit) {
    // Three parameters are bound in query order: lang, the minimum count, then the limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_words WHERE lang = ? AND frequency >= ? ORDER BY frequency DESC LIMIT ?", 3);
    _statement.bindString(1, lang);
    _statement.bindLong(2, minCount);
    _statement.bindLong(3, limit);
    return __rows(_statement);
  }

  /** Reads every row of a bound query; closes the cursor and releases the query on every path. */
  private List<UserWord> __rows(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name once, before the loop, so the order of SELECT * does not matter.
      // A missing column throws before any row is read.
      final int _cursorIndexOfWord = CursorUtil.getColumnIndexOrThrow(_cursor, "word");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "display");
      final int _cursorIndexOfCaseVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "caseVotes");
      final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
      // The cursor's row count only sizes the list up front; rows are still added one by one.
      final List<UserWord> _result = new ArrayList<UserWord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // display is the only nullable column read; the other columns are read with the getters
        // for their types.
        final String _tmpDisplay = _cursor.isNull(_cursorIndexOfDisplay) ? null : _cursor.getString(_cursorIndexOfDisplay);
        // Arguments follow UserWord's constructor order: word, lang, frequency, updatedAt,
        // display, caseVotes, addedAt.
        _result.add(new UserWord(_cursor.getString(_cursorIndexOfWord), _cursor.getString(_cursorIndexOfLang),
            _cursor.getInt(_cursorIndexOfFrequency), _cursor.getLong(_cursorIndexOfUpdatedAt), _tmpDisplay,
            _cursor.getInt(_cursorIndexOfCaseVotes), _cursor.getLong(_cursorIndexOfAddedAt)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every bound and read value is a string, an int or a
    // long.
    return Collections.emptyList();
  }
}
