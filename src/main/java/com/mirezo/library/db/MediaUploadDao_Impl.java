/*
 * Stores and reads MediaUploadInfo records in the UploadInfo table through Room, using destDir as
 * the key for deletes and lookups. The constructor builds one insert adapter and one delete
 * adapter against the shared database. Each write runs them inside a transaction. Each read binds
 * a pooled query, maps the cursor's columns by name into MediaUploadInfo's 19-argument
 * constructor, then closes the cursor and releases the query. Every public method takes a
 * Continuation and hands its work to CoroutinesRoom.execute, so callers suspend until the database
 * work finishes and get the result through that continuation.
 */
package com.mirezo.library.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mirezo.library.net.response.MediaUploadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaUploadDao_Impl implements MediaUploadDao {
  // Database that every adapter, transaction and query in this class runs against.
  private final RoomDatabase __db;

  // Reusable insert statement with 19 placeholders; its bind method must fill them in the same
  // order as the column list in createQuery.
  private final EntityInsertionAdapter<MediaUploadInfo> __insertionAdapterOfMediaUploadInfo;

  // Reusable delete statement that identifies the row by destDir alone; no other field of the
  // passed object takes part.
  private final EntityDeletionOrUpdateAdapter<MediaUploadInfo> __deletionAdapterOfMediaUploadInfo;

  public MediaUploadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaUploadInfo = new EntityInsertionAdapter<MediaUploadInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a unique key is removed and this one written in
        // its place, so saving the same upload again overwrites it instead of failing. Placeholder
        // n maps to the n-th listed column, e.g. ? number 12 is access_id.
        return "INSERT OR REPLACE INTO `UploadInfo` (`destDir`,`fileName`,`videoCover`,`uploadUrl`,`index`,`count`,`currentLength`,`totalLength`,`startTime`,`status`,`remark`,`access_id`,`expires`,`signature_nonce`,`signature`,`title`,`mssType`,`categoryId`,`mediaRemarks`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaUploadInfo value) {
        if (value.getDestDir() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDestDir());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getVideoCover() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVideoCover());
        }
        if (value.getUploadUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUploadUrl());
        }
        // int fields such as index, count and status are widened to long for bindLong; SQLite
        // stores them as INTEGER either way, and the read methods narrow them back with getInt.
        stmt.bindLong(5, value.getIndex());
        stmt.bindLong(6, value.getCount());
        stmt.bindLong(7, value.getCurrentLength());
        stmt.bindLong(8, value.getTotalLength());
        stmt.bindLong(9, value.getStartTime());
        stmt.bindLong(10, value.getStatus());
        if (value.getRemark() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getRemark());
        }
        if (value.getAccess_id() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAccess_id());
        }
        stmt.bindLong(13, value.getExpires());
        if (value.getSignature_nonce() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getSignature_nonce());
        }
        if (value.getSignature() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSignature());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTitle());
        }
        stmt.bindLong(17, value.getMssType());
        stmt.bindLong(18, value.getCategoryId());
        if (value.getMediaRemarks() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getMediaRemarks());
        }
      }
    };
    this.__deletionAdapterOfMediaUploadInfo = new EntityDeletionOrUpdateAdapter<MediaUploadInfo>(__db) {
      @Override
      public String createQuery() {
        // If destDir is null the bound value is NULL, and "destDir = NULL" is never true in SQL,
        // so no row is deleted.
        return "DELETE FROM `UploadInfo` WHERE `destDir` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaUploadInfo value) {
        if (value.getDestDir() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDestDir());
        }
      }
    };
  }

  @Override
  public Object insertOrReplace(final MediaUploadInfo mediaUploadInfo,
      Continuation<? super Long> continuation) {
    // The true flag tells Room this callable runs in a transaction, so it is executed on Room's
    // transaction executor while the caller suspends.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the SQLite row ID of the row just written; with OR REPLACE an overwritten
          // record still yields the ID of the newly written row.
          long _result = __insertionAdapterOfMediaUploadInfo.insertAndReturnId(mediaUploadInfo);
          // Must come before endTransaction in the finally block; if insertAndReturnId throws,
          // this line is skipped and endTransaction rolls the write back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final MediaUploadInfo mediaUploadInfo, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows were deleted, but that count is dropped and callers only
          // get Unit, so deleting a missing record looks the same as deleting an existing one.
          __deletionAdapterOfMediaUploadInfo.handle(mediaUploadInfo);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always ends the transaction, committing only when setTransactionSuccessful was
          // reached.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object queryAll(Continuation<? super List<MediaUploadInfo>> continuation) {
    final String _sql = "select * from UploadInfo";
    // Zero bind arguments; the statement comes from Room's pool and is released in the finally
    // block after the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false marks a plain read that needs no transaction.
    return CoroutinesRoom.execute(__db, false, new Callable<List<MediaUploadInfo>>() {
      @Override
      public List<MediaUploadInfo> call() throws Exception {
        // Runs the query without copying the cursor and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name once before the loop, so the order of columns returned
          // by select * does not matter; a missing column throws here instead of producing wrong
          // data.
          final int _cursorIndexOfDestDir = CursorUtil.getColumnIndexOrThrow(_cursor, "destDir");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfVideoCover = CursorUtil.getColumnIndexOrThrow(_cursor, "videoCover");
          final int _cursorIndexOfUploadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadUrl");
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final int _cursorIndexOfCurrentLength = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLength");
          final int _cursorIndexOfTotalLength = CursorUtil.getColumnIndexOrThrow(_cursor, "totalLength");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfAccessId = CursorUtil.getColumnIndexOrThrow(_cursor, "access_id");
          final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
          final int _cursorIndexOfSignatureNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "signature_nonce");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfMssType = CursorUtil.getColumnIndexOrThrow(_cursor, "mssType");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfMediaRemarks = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaRemarks");
          // Sized from the row count; an empty table yields an empty list, never null.
          final List<MediaUploadInfo> _result = new ArrayList<MediaUploadInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MediaUploadInfo _item;
            final String _tmpDestDir;
            // getString gives null for a NULL column, while getInt and getLong on NULL give 0, so
            // numeric fields never come back null.
            _tmpDestDir = _cursor.getString(_cursorIndexOfDestDir);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpVideoCover;
            _tmpVideoCover = _cursor.getString(_cursorIndexOfVideoCover);
            final String _tmpUploadUrl;
            _tmpUploadUrl = _cursor.getString(_cursorIndexOfUploadUrl);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final long _tmpCurrentLength;
            _tmpCurrentLength = _cursor.getLong(_cursorIndexOfCurrentLength);
            final long _tmpTotalLength;
            _tmpTotalLength = _cursor.getLong(_cursorIndexOfTotalLength);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemark;
            _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
            final String _tmpAccess_id;
            _tmpAccess_id = _cursor.getString(_cursorIndexOfAccessId);
            final long _tmpExpires;
            _tmpExpires = _cursor.getLong(_cursorIndexOfExpires);
            final String _tmpSignature_nonce;
            _tmpSignature_nonce = _cursor.getString(_cursorIndexOfSignatureNonce);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final int _tmpMssType;
            _tmpMssType = _cursor.getInt(_cursorIndexOfMssType);
            final int _tmpCategoryId;
            _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
            final String _tmpMediaRemarks;
            _tmpMediaRemarks = _cursor.getString(_cursorIndexOfMediaRemarks);
            // Argument order must match MediaUploadInfo's constructor exactly; the values are
            // positional, so swapping two same-typed columns would compile but mix fields.
            _item = new MediaUploadInfo(_tmpDestDir,_tmpFileName,_tmpVideoCover,_tmpUploadUrl,_tmpIndex,_tmpCount,_tmpCurrentLength,_tmpTotalLength,_tmpStartTime,_tmpStatus,_tmpRemark,_tmpAccess_id,_tmpExpires,_tmpSignature_nonce,_tmpSignature,_tmpTitle,_tmpMssType,_tmpCategoryId,_tmpMediaRemarks);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor before releasing the statement ensures no open result still depends
          // on the pooled query object.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object queryByDestDir(final String destDir,
      Continuation<? super MediaUploadInfo> continuation) {
    // In SQLite, == means the same as =. A null destDir is bound as NULL, which matches no row, so
    // the method then returns null.
    final String _sql = "select * from UploadInfo where destDir ==?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Binding happens on the calling thread before execute, and the callable reuses the
    // already-bound statement.
    int _argIndex = 1;
    if (destDir == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, destDir);
    }
    return CoroutinesRoom.execute(__db, false, new Callable<MediaUploadInfo>() {
      @Override
      public MediaUploadInfo call() throws Exception {
        // The same single-use statement is read once here; it is released in finally, so each call
        // must acquire its own.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDestDir = CursorUtil.getColumnIndexOrThrow(_cursor, "destDir");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfVideoCover = CursorUtil.getColumnIndexOrThrow(_cursor, "videoCover");
          final int _cursorIndexOfUploadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadUrl");
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final int _cursorIndexOfCurrentLength = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLength");
          final int _cursorIndexOfTotalLength = CursorUtil.getColumnIndexOrThrow(_cursor, "totalLength");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfAccessId = CursorUtil.getColumnIndexOrThrow(_cursor, "access_id");
          final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
          final int _cursorIndexOfSignatureNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "signature_nonce");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfMssType = CursorUtil.getColumnIndexOrThrow(_cursor, "mssType");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfMediaRemarks = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaRemarks");
          final MediaUploadInfo _result;
          // Only the first row is read; if several rows share the destDir the others are ignored,
          // and with no match the result is null.
          if(_cursor.moveToFirst()) {
            final String _tmpDestDir;
            _tmpDestDir = _cursor.getString(_cursorIndexOfDestDir);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpVideoCover;
            _tmpVideoCover = _cursor.getString(_cursorIndexOfVideoCover);
            final String _tmpUploadUrl;
            _tmpUploadUrl = _cursor.getString(_cursorIndexOfUploadUrl);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final long _tmpCurrentLength;
            _tmpCurrentLength = _cursor.getLong(_cursorIndexOfCurrentLength);
            final long _tmpTotalLength;
            _tmpTotalLength = _cursor.getLong(_cursorIndexOfTotalLength);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemark;
            _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
            final String _tmpAccess_id;
            _tmpAccess_id = _cursor.getString(_cursorIndexOfAccessId);
            final long _tmpExpires;
            _tmpExpires = _cursor.getLong(_cursorIndexOfExpires);
            final String _tmpSignature_nonce;
            _tmpSignature_nonce = _cursor.getString(_cursorIndexOfSignatureNonce);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final int _tmpMssType;
            _tmpMssType = _cursor.getInt(_cursorIndexOfMssType);
            final int _tmpCategoryId;
            _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
            final String _tmpMediaRemarks;
            _tmpMediaRemarks = _cursor.getString(_cursorIndexOfMediaRemarks);
            _result = new MediaUploadInfo(_tmpDestDir,_tmpFileName,_tmpVideoCover,_tmpUploadUrl,_tmpIndex,_tmpCount,_tmpCurrentLength,_tmpTotalLength,_tmpStartTime,_tmpStatus,_tmpRemark,_tmpAccess_id,_tmpExpires,_tmpSignature_nonce,_tmpSignature,_tmpTitle,_tmpMssType,_tmpCategoryId,_tmpMediaRemarks);
          } else {
            // A missing record is reported as null, not as an exception, so callers must
            // null-check the suspended result.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the pooled statement; this runs even when mapping a row throws.
          _statement.release();
        }
      }
    }, continuation);
  }
}
