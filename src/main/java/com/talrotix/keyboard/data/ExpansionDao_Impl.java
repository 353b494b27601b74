/*
 * Stores and reads rows of the expansions table, each pairing a trigger text and a position with
 * one target string. The insert and delete statements are built once in the constructor and reused
 * on every call. Each write runs inside a database transaction, so a failing call leaves no
 * partial change. The all() method turns every result row back into an Expansion, sorted by
 * trigger and then position.
 */
package com.talrotix.keyboard.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExpansionDao_Impl implements ExpansionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Expansion> __insertionAdapterOfExpansion;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTrigger;

  public ExpansionDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExpansion = new EntityInsertionAdapter<Expansion>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint conflict throw instead of silently skipping or replacing the
        // row.
        return "INSERT OR ABORT INTO `expansions` (`triggerText`,`position`,`target`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Expansion value) {
        // The bind indexes 1 to 3 follow the column order in the insert query.
        stmt.bindString(1, value.getTrigger());
        stmt.bindLong(2, value.getPosition());
        stmt.bindString(3, value.getTarget());
      }
    };
    this.__preparedStmtOfDeleteByTrigger = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM expansions WHERE triggerText = ?";
      }
    };
  }

  @Override
  public void insert(final List<Expansion> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any row throws, setTransactionSuccessful is skipped and endTransaction rolls back the
      // rows already written. For example, with three rows where the second conflicts, none are
      // stored.
      __insertionAdapterOfExpansion.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void assign(final String trigger, final List<String> targets) {
    // Runs the interface's default implementation inside a single transaction
    __db.beginTransaction();
    try {
      // DAO calls made through this join the outer transaction, so they commit or roll back
      // together.
      ExpansionDao.DefaultImpls.assign(this, trigger, targets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByTrigger(final String trigger) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in the outer finally even when the delete throws, so the
    // next call can acquire it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTrigger.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, trigger);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByTrigger.release(_stmt);
    }
  }

  @Override
  public List<Expansion> all() {
    // Each trigger's rows come out together, ordered by ascending position, for example (a,1),
    // (a,2), (b,0).
    final String _sql = "SELECT * FROM expansions ORDER BY triggerText, position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerText");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      final List<Expansion> _result = new ArrayList<Expansion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpTrigger;
        _tmpTrigger = _cursor.getString(_cursorIndexOfTrigger);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final String _tmpTarget;
        _tmpTarget = _cursor.getString(_cursorIndexOfTarget);
        _result.add(new Expansion(_tmpTrigger,_tmpPosition,_tmpTarget));
      }
      return _result;
    } finally {
      // The cursor and query are freed on every path, including a missing column throwing above.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // An empty list is returned because every column maps directly to a string or an int.
    return Collections.emptyList();
  }
}
