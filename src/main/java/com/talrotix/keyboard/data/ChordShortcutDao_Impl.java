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
public final class ChordShortcutDao_Impl implements ChordShortcutDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfAssign;

  public ChordShortcutDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfAssign = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO chord_shortcuts (chord, expansion) VALUES (?, ?)";
      }
    };
  }

  @Override
  public void assign(final String chord, final String expansion) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAssign.acquire();
    _stmt.bindString(1, chord);
    _stmt.bindString(2, expansion);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfAssign.release(_stmt);
    }
  }

  @Override
  public List<ChordShortcut> all() {
    final String _sql = "SELECT * FROM chord_shortcuts ORDER BY chord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChord = CursorUtil.getColumnIndexOrThrow(_cursor, "chord");
      final int _cursorIndexOfExpansion = CursorUtil.getColumnIndexOrThrow(_cursor, "expansion");
      final List<ChordShortcut> _result = new ArrayList<ChordShortcut>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new ChordShortcut(_cursor.getString(_cursorIndexOfChord), _cursor.getString(_cursorIndexOfExpansion)));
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
