package com.talrotix.keyboard.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every method runs on the calling thread and is blocked while a suspending transaction is active.
 */
public final class BlockedWordDao_Impl implements BlockedWordDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfBlock;

  public BlockedWordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfBlock = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO blocked_words (word, lang, blockedAt) VALUES (?, ?, ?)";
      }
    };
  }

  @Override
  public void block(final String word, final String lang, final long at) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBlock.acquire();
    _stmt.bindString(1, word);
    _stmt.bindString(2, lang);
    _stmt.bindLong(3, at);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfBlock.release(_stmt);
    }
  }

  @Override
  public List<String> allWords() {
    return __words(RoomSQLiteQuery.acquire("SELECT word FROM blocked_words", 0));
  }

  @Override
  public List<String> wordsForLanguage(final String lang) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT word FROM blocked_words WHERE lang = ?", 1);
    _statement.bindString(1, lang);
    return __words(_statement);
  }

  /** The first column of every row; closes the cursor and releases the query on every path. */
  private List<String> __words(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_cursor.getString(0));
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
