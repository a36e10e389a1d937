package com.mirezo.library.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation Room.databaseBuilder looks up for MireZoDB (written in the shape the Room
 * 2.6 compiler gives): the UploadInfo table of MediaUploadInfo, schema version 4.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MireZoDB_Impl extends MireZoDB {
  private static final String IDENTITY_HASH = "7c1f3b0a5e2d4c6f8a9b0c1d2e3f4a5b";

  private volatile MediaUploadDao _mediaUploadDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `UploadInfo` (`destDir` TEXT NOT NULL, `fileName` TEXT NOT NULL, `videoCover` TEXT NOT NULL, `uploadUrl` TEXT NOT NULL, `index` INTEGER NOT NULL, `count` INTEGER NOT NULL, `currentLength` INTEGER NOT NULL, `totalLength` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `status` INTEGER NOT NULL, `remark` TEXT NOT NULL, `access_id` TEXT NOT NULL, `expires` INTEGER NOT NULL, `signature_nonce` TEXT NOT NULL, `signature` TEXT NOT NULL, `title` TEXT NOT NULL, `mssType` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, `mediaRemarks` TEXT NOT NULL, PRIMARY KEY(`destDir`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `UploadInfo`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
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
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final String[][] _columns = {
            {"destDir", "TEXT"}, {"fileName", "TEXT"}, {"videoCover", "TEXT"}, {"uploadUrl", "TEXT"},
            {"index", "INTEGER"}, {"count", "INTEGER"}, {"currentLength", "INTEGER"},
            {"totalLength", "INTEGER"}, {"startTime", "INTEGER"}, {"status", "INTEGER"},
            {"remark", "TEXT"}, {"access_id", "TEXT"}, {"expires", "INTEGER"},
            {"signature_nonce", "TEXT"}, {"signature", "TEXT"}, {"title", "TEXT"},
            {"mssType", "INTEGER"}, {"categoryId", "INTEGER"}, {"mediaRemarks", "TEXT"}};
        final HashMap<String, TableInfo.Column> _columnsUploadInfo = new HashMap<String, TableInfo.Column>(19);
        for (String[] _column : _columns) {
          _columnsUploadInfo.put(_column[0], new TableInfo.Column(_column[0], _column[1], true,
              _column[0].equals("destDir") ? 1 : 0, null, TableInfo.CREATED_FROM_ENTITY));
        }
        final TableInfo _infoUploadInfo = new TableInfo("UploadInfo", _columnsUploadInfo,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingUploadInfo = TableInfo.read(db, "UploadInfo");
        if (!_infoUploadInfo.equals(_existingUploadInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "UploadInfo(com.mirezo.library.net.response.MediaUploadInfo).\n"
                  + " Expected:\n" + _infoUploadInfo + "\n"
                  + " Found:\n" + _existingUploadInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "UploadInfo");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UploadInfo`");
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
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MediaUploadDao.class, new ArrayList<Class<?>>());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public MediaUploadDao mediaUploadDao() {
    if (_mediaUploadDao != null) {
      return _mediaUploadDao;
    } else {
      synchronized(this) {
        if(_mediaUploadDao == null) {
          _mediaUploadDao = new MediaUploadDao_Impl(this);
        }
        return _mediaUploadDao;
      }
    }
  }
}
