/*
 * Room database kept in the file upload.db, holding the UploadInfo table. init opens it once and
 * publishes the DAO in a static field, so init must run before mediaUploadDao is read, or the
 * lateinit access throws. Upgrades from versions 1 to 3 run the chained migrations in order. Each
 * migration adds columns with defaults so that existing rows stay valid under the non-null schema.
 */
package com.mirezo.library.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mirezo.library.net.response.MediaUploadInfo

/**
 * Raising the version needs a matching Migration added in init, otherwise Room fails when it opens
 * an older database.
 */
@Database(entities = [MediaUploadInfo::class], version = 4)
abstract class MireZoDB : RoomDatabase() {

    companion object {
        private lateinit var mireZoDB: MireZoDB
        lateinit var mediaUploadDao: MediaUploadDao

        /**
         * SQLite's ALTER TABLE adds one column per statement, hence one execSQL for each column.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("alter table UploadInfo add column status INTEGER not null default 0")
                database.execSQL("alter table UploadInfo add column remark TEXT not null default ''")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("alter table UploadInfo add column access_id TEXT not null default ''")
                database.execSQL("alter table UploadInfo add column expires INTEGER not null default 0")
                database.execSQL("alter table UploadInfo add column signature_nonce TEXT not null default ''")
                database.execSQL("alter table UploadInfo add column signature TEXT not null default ''")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("alter table UploadInfo add column title TEXT not null default ''")
                // Existing rows get mssType 1, unlike the other integer columns added here, which
                // default to 0.
                database.execSQL("alter table UploadInfo add column mssType INTEGER not null default 1")
                database.execSQL("alter table UploadInfo add column categoryId INTEGER not null default 0")
                database.execSQL("alter table UploadInfo add column mediaRemarks TEXT not null default ''")
            }
        }

        /**
         * Calling init again builds a second database instance and replaces both fields.
         */
        fun init(context: Context) {
            mireZoDB = Room.databaseBuilder(context, MireZoDB::class.java, "upload.db")
                .allowMainThreadQueries()   // 允许在主线程查询数据
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
            // The DAO is taken from the built instance, so mediaUploadDao is only set once the
            // database exists.
            mediaUploadDao = mireZoDB.mediaUploadDao()
        }
    }

    abstract fun mediaUploadDao(): MediaUploadDao
}
