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
public final class UserBigramDao_Impl implements UserBigramDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfInsertEmpty;

  private final SharedSQLiteStatement __preparedStmtOfAddTo;

  public UserBigramDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfInsertEmpty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO user_bigrams (prev, next, lang, count, updatedAt) VALUES (?, ?, ?, 0, ?)";
      }
    };
    this.__preparedStmtOfAddTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE user_bigrams SET count = MAX(count + ?, 0), updatedAt = ? WHERE prev = ? AND next = ? AND lang = ?";
      }
    };
  }

  @Override
  public void upsertAdd(final String prev, final String next, final String lang, final int delta, final long now) {
    // Runs the interface's default implementation inside a single transaction
    __db.beginTransaction();
    try {
      UserBigramDao.DefaultImpls.upsertAdd(this, prev, next, lang, delta, now);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertEmpty(final String prev, final String next, final String lang, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfInsertEmpty.acquire();
    _stmt.bindString(1, prev);
    _stmt.bindString(2, next);
    _stmt.bindString(3, lang);
    _stmt.bindLong(4, now);
    __execute(__preparedStmtOfInsertEmpty, _stmt);
  }

  @Override
  public void addTo(final String prev, final String next, final String lang, final int delta, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAddTo.acquire();
    _stmt.bindLong(1, delta);
    _stmt.bindLong(2, now);
    _stmt.bindString(3, prev);
    _stmt.bindString(4, next);
    _stmt.bindString(5, lang);
    __execute(__preparedStmtOfAddTo, _stmt);
  }

  /** Runs a bound statement in its own transaction and releases it on every path. */
  private void __execute(final SharedSQLiteStatement shared, final SupportSQLiteStatement _stmt) {
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      shared.release(_stmt);
    }
  }

  @Override
  public List<UserBigram> topN(final String lang, final int limit) {
    final String _sql = "SELECT * FROM user_bigrams WHERE lang = ? ORDER BY count DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, lang);
    _statement.bindLong(2, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPrev = CursorUtil.getColumnIndexOrThrow(_cursor, "prev");
      final int _cursorIndexOfNext = CursorUtil.getColumnIndexOrThrow(_cursor, "next");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final List<UserBigram> _result = new ArrayList<UserBigram>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new UserBigram(_cursor.getString(_cursorIndexOfPrev), _cursor.getString(_cursorIndexOfNext),
            _cursor.getString(_cursorIndexOfLang), _cursor.getInt(_cursorIndexOfCount), _cursor.getLong(_cursorIndexOfUpdatedAt)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
