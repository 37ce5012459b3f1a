/*
 * Declares the Room queries on vibration_sessions that the repository calls; Room generates their
 * implementation.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VibrationSessionDao {
    /**
     * Newest first, and the Flow emits again whenever the table changes.
     */
    @Query("SELECT * FROM vibration_sessions ORDER BY timestamp DESC")
    fun getAllSessions(): Flow<List<VibrationSession>>

    /**
     * Yields null when no row has that id.
     */
    @Query("SELECT * FROM vibration_sessions WHERE id = :id")
    suspend fun getSessionById(id: Long): VibrationSession?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: VibrationSession): Long

    @Delete
    suspend fun deleteSession(session: VibrationSession)

    /**
     * Deletes by key alone, so callers need no loaded entity; an unknown id deletes nothing.
     */
    @Query("DELETE FROM vibration_sessions WHERE id = :id")
    suspend fun deleteSessionById(id: Long)
}
