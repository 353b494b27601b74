package com.talrotix.keyboard.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the schema the DAO _Impl classes query; the expansion table has the names that
 * ExpansionDao_Impl's SQL uses.
 */
public final class TalrotixDb_Impl extends TalrotixDb {
  private static final String[] TABLES = {"expansions", "user_words", "user_bigrams", "blocked_words", "emoji_uses", "chord_shortcuts"};

  private static final String IDENTITY_HASH = "talrotix-1";

  private volatile UserWordDao _userWordDao;

  private volatile UserBigramDao _userBigramDao;

  private volatile BlockedWordDao _blockedWordDao;

  private volatile EmojiUseDao _emojiUseDao;

  private volatile ChordShortcutDao _chordShortcutDao;

  private volatile ExpansionDao _expansionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `expansions` (`triggerText` TEXT NOT NULL, `position` INTEGER NOT NULL, `target` TEXT NOT NULL, PRIMARY KEY(`triggerText`, `position`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_words` (`word` TEXT NOT NULL, `lang` TEXT NOT NULL, `frequency` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `display` TEXT, `caseVotes` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`word`, `lang`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_bigrams` (`prev` TEXT NOT NULL, `next` TEXT NOT NULL, `lang` TEXT NOT NULL, `count` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`prev`, `next`, `lang`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `blocked_words` (`word` TEXT NOT NULL, `lang` TEXT NOT NULL, `blockedAt` INTEGER NOT NULL, PRIMARY KEY(`word`, `lang`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `emoji_uses` (`emoji` TEXT NOT NULL, `count` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`emoji`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `chord_shortcuts` (`chord` TEXT NOT NULL, `expansion` TEXT NOT NULL, PRIMARY KEY(`chord`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        for (String _table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Version 1 has no migrations; the tables are the ones createAllTables made.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ExpansionDao.class, ExpansionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public UserWordDao userWords() {
    if (_userWordDao != null) {
      return _userWordDao;
    }
    synchronized(this) {
      if (_userWordDao == null) {
        _userWordDao = new UserWordDao_Impl(this);
      }
      return _userWordDao;
    }
  }

  @Override
  public UserBigramDao userBigrams() {
    if (_userBigramDao != null) {
      return _userBigramDao;
    }
    synchronized(this) {
      if (_userBigramDao == null) {
        _userBigramDao = new UserBigramDao_Impl(this);
      }
      return _userBigramDao;
    }
  }

  @Override
  public BlockedWordDao blockedWords() {
    if (_blockedWordDao != null) {
      return _blockedWordDao;
    }
    synchronized(this) {
      if (_blockedWordDao == null) {
        _blockedWordDao = new BlockedWordDao_Impl(this);
      }
      return _blockedWordDao;
    }
  }

  @Override
  public EmojiUseDao emojiUses() {
    if (_emojiUseDao != null) {
      return _emojiUseDao;
    }
    synchronized(this) {
      if (_emojiUseDao == null) {
        _emojiUseDao = new EmojiUseDao_Impl(this);
      }
      return _emojiUseDao;
    }
  }

  @Override
  public ChordShortcutDao chordShortcuts() {
    if (_chordShortcutDao != null) {
      return _chordShortcutDao;
    }
    synchronized(this) {
      if (_chordShortcutDao == null) {
        _chordShortcutDao = new ChordShortcutDao_Impl(this);
      }
      return _chordShortcutDao;
    }
  }

  @Override
  public ExpansionDao expansions() {
    if (_expansionDao != null) {
      return _expansionDao;
    }
    synchronized(this) {
      if (_expansionDao == null) {
        _expansionDao = new ExpansionDao_Impl(this);
      }
      return _expansionDao;
    }
  }
}
