package com.example.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VibrationSessionDao_Impl(
  __db: RoomDatabase,
) : VibrationSessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVibrationSession: EntityInsertAdapter<VibrationSession>

  private val __deleteAdapterOfVibrationSession: EntityDeleteOrUpdateAdapter<VibrationSession>
  init {
    this.__db = __db
    this.__insertAdapterOfVibrationSession = object : EntityInsertAdapter<VibrationSession>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `vibration_sessions` (`id`,`name`,`timestamp`,`samplingRate`,`durationSeconds`,`sampleCount`,`rawDataText`,`fftDataText`,`isUploaded`,`observations`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VibrationSession) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.timestamp)
        statement.bindDouble(4, entity.samplingRate)
        statement.bindDouble(5, entity.durationSeconds)
        statement.bindLong(6, entity.sampleCount.toLong())
        statement.bindText(7, entity.rawDataText)
        val _tmpFftDataText: String? = entity.fftDataText
        if (_tmpFftDataText == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFftDataText)
        }
        val _tmp: Int = if (entity.isUploaded) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.observations)
      }
    }
    this.__deleteAdapterOfVibrationSession = object :
        EntityDeleteOrUpdateAdapter<VibrationSession>() {
      protected override fun createQuery(): String =
          "DELETE FROM `vibration_sessions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VibrationSession) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override suspend fun insertSession(session: VibrationSession): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfVibrationSession.insertAndReturnId(_connection, session)
    _result
  }

  public override suspend fun deleteSession(session: VibrationSession): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfVibrationSession.handle(_connection, session)
  }

  public override fun getAllSessions(): Flow<List<VibrationSession>> {
    val _sql: String = "SELECT * FROM vibration_sessions ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("vibration_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<VibrationSession> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readVibrationSession(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSessionById(id: Long): VibrationSession? {
    val _sql: String = "SELECT * FROM vibration_sessions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: VibrationSession?
        if (_stmt.step()) {
          _result = __readVibrationSession(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSessionById(id: Long) {
    val _sql: String = "DELETE FROM vibration_sessions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readVibrationSession(_stmt: SQLiteStatement): VibrationSession {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfSamplingRate: Int = getColumnIndexOrThrow(_stmt, "samplingRate")
    val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
    val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sampleCount")
    val _columnIndexOfRawDataText: Int = getColumnIndexOrThrow(_stmt, "rawDataText")
    val _columnIndexOfFftDataText: Int = getColumnIndexOrThrow(_stmt, "fftDataText")
    val _columnIndexOfIsUploaded: Int = getColumnIndexOrThrow(_stmt, "isUploaded")
    val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
    val _tmpFftDataText: String?
    if (_stmt.isNull(_columnIndexOfFftDataText)) {
      _tmpFftDataText = null
    } else {
      _tmpFftDataText = _stmt.getText(_columnIndexOfFftDataText)
    }
    val _tmp: Int = _stmt.getLong(_columnIndexOfIsUploaded).toInt()
    return VibrationSession(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName),
        _stmt.getLong(_columnIndexOfTimestamp), _stmt.getDouble(_columnIndexOfSamplingRate),
        _stmt.getDouble(_columnIndexOfDurationSeconds),
        _stmt.getLong(_columnIndexOfSampleCount).toInt(), _stmt.getText(_columnIndexOfRawDataText),
        _tmpFftDataText, _tmp != 0, _stmt.getText(_columnIndexOfObservations))
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
