/*
 * Defines the Room database for VibrationSession rows and hands out one shared instance. Every
 * migration runs the same routine, which adds only the missing columns, so it works from version 1
 * or 2. When no migration path fits, the builder recreates the tables and stored sessions are
 * lost.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [VibrationSession::class], version = 3, exportSchema = false)
abstract class VibrationDatabase : RoomDatabase() {
    abstract fun vibrationSessionDao(): VibrationSessionDao

    companion object {
        @Volatile
        private var INSTANCE: VibrationDatabase? = null

        private fun migrateDatabase(db: SupportSQLiteDatabase) {
            // Use PRAGMA table_info to check existing columns
            val existingColumns = mutableSetOf<String>()
            db.query("PRAGMA table_info(vibration_sessions)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex != -1) {
                    while (cursor.moveToNext()) {
                        existingColumns.add(cursor.getString(nameIndex))
                    }
                }
            }
            if (!existingColumns.contains("fftDataText")) {
                db.execSQL("ALTER TABLE vibration_sessions ADD COLUMN fftDataText TEXT")
            }
            if (!existingColumns.contains("isUploaded")) {
                // A NOT NULL column added to existing rows needs a DEFAULT. Older sessions get 0
                // here and '' for observations below.
                db.execSQL("ALTER TABLE vibration_sessions ADD COLUMN isUploaded INTEGER NOT NULL DEFAULT 0")
            }
            if (!existingColumns.contains("observations")) {
                db.execSQL("ALTER TABLE vibration_sessions ADD COLUMN observations TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateDatabase(db)
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateDatabase(db)
            }
        }

        /**
         * Offers a direct step from 1 to 3. Because the routine checks the columns first, it
         * yields the same schema as 1 to 2 followed by 2 to 3.
         */
        val MIGRATION_1_3 = object : Migration(1, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateDatabase(db)
            }
        }

        fun getDatabase(context: Context): VibrationDatabase {
            // The application context keeps the singleton from holding an activity. @Volatile
            // makes a stored instance visible to other threads.
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    VibrationDatabase::class.java,
                    "vibration_database"
                )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_1_3)
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
