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
public final class EmojiUseDao_Impl implements EmojiUseDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfInsertEmpty;

  private final SharedSQLiteStatement __preparedStmtOfAddTo;

  public EmojiUseDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfInsertEmpty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO emoji_uses (emoji, count, updatedAt) VALUES (?, 0, ?)";
      }
    };
    this.__preparedStmtOfAddTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE emoji_uses SET count = MAX(count + ?, 0), updatedAt = ? WHERE emoji = ?";
      }
    };
  }

  @Override
  public void upsertAdd(final String emoji, final int delta, final long now) {
    // Runs the interface's default implementation inside a single transaction
    __db.beginTransaction();
    try {
      EmojiUseDao.DefaultImpls.upsertAdd(this, emoji, delta, now);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertEmpty(final String emoji, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfInsertEmpty.acquire();
    _stmt.bindString(1, emoji);
    _stmt.bindLong(2, now);
    __execute(__preparedStmtOfInsertEmpty, _stmt);
  }

  @Override
  public void addTo(final String emoji, final int delta, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAddTo.acquire();
    _stmt.bindLong(1, delta);
    _stmt.bindLong(2, now);
    _stmt.bindString(3, emoji);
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
  public List<EmojiUse> topN(final int limit) {
    final String _sql = "SELECT * FROM emoji_uses ORDER BY count DESC, updatedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final List<EmojiUse> _result = new ArrayList<EmojiUse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new EmojiUse(_cursor.getString(_cursorIndexOfEmoji), _cursor.getInt(_cursorIndexOfCount),
            _cursor.getLong(_cursorIndexOfUpdatedAt)));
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
