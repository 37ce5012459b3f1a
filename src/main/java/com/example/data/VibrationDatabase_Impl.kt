package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class VibrationDatabase_Impl : VibrationDatabase() {
  private val vibrationSessionDao: Lazy<VibrationSessionDao> = lazy {
    VibrationSessionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "233abcc58bfb3a0010a6d67b1d8ac25a", "c3c3925868809f2c5b98a4949f367f46") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vibration_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `samplingRate` REAL NOT NULL, `durationSeconds` REAL NOT NULL, `sampleCount` INTEGER NOT NULL, `rawDataText` TEXT NOT NULL, `fftDataText` TEXT, `isUploaded` INTEGER NOT NULL, `observations` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '233abcc58bfb3a0010a6d67b1d8ac25a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `vibration_sessions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsVibrationSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVibrationSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsVibrationSessions.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsVibrationSessions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, 1))
        _columnsVibrationSessions.put("samplingRate", TableInfo.Column("samplingRate", "REAL", true,
            0, null, 1))
        _columnsVibrationSessions.put("durationSeconds", TableInfo.Column("durationSeconds", "REAL",
            true, 0, null, 1))
        _columnsVibrationSessions.put("sampleCount", TableInfo.Column("sampleCount", "INTEGER",
            true, 0, null, 1))
        _columnsVibrationSessions.put("rawDataText", TableInfo.Column("rawDataText", "TEXT", true,
            0, null, 1))
        _columnsVibrationSessions.put("fftDataText", TableInfo.Column("fftDataText", "TEXT", false,
            0, null, 1))
        _columnsVibrationSessions.put("isUploaded", TableInfo.Column("isUploaded", "INTEGER", true,
            0, null, 1))
        _columnsVibrationSessions.put("observations", TableInfo.Column("observations", "TEXT", true,
            0, null, 1))
        val _foreignKeysVibrationSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVibrationSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVibrationSessions: TableInfo = TableInfo("vibration_sessions",
            _columnsVibrationSessions, _foreignKeysVibrationSessions, _indicesVibrationSessions)
        val _existingVibrationSessions: TableInfo = read(connection, "vibration_sessions")
        if (!_infoVibrationSessions.equals(_existingVibrationSessions)) {
          return ValidationResult(false, """
              |vibration_sessions(com.example.data.VibrationSession).
              | Expected:
              |""".trimMargin() + _infoVibrationSessions + """
              |
              | Found:
              |""".trimMargin() + _existingVibrationSessions)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "vibration_sessions")
  }

  public override fun clearAllTables() {
    super.performClear(false, "vibration_sessions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(VibrationSessionDao::class, VibrationSessionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun vibrationSessionDao(): VibrationSessionDao = vibrationSessionDao.value
}
