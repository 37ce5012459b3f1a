/*
 * Defines the stored row for one recorded vibration session, which Room maps to the
 * vibration_sessions table.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets SQLite assign the next key on insert.
 */
@Entity(tableName = "vibration_sessions")
data class VibrationSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val timestamp: Long,
    val samplingRate: Double,
    val durationSeconds: Double,
    val sampleCount: Int,
    val rawDataText: String,
    val fftDataText: String? = null,
    val isUploaded: Boolean = false,
    val observations: String = ""
)
