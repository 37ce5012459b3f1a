/*
 * Forwards each session query, insert and delete unchanged to the DAO, with no caching or extra
 * logic in between.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class VibrationRepository(private val dao: VibrationSessionDao) {
    val allSessions: Flow<List<VibrationSession>> = dao.getAllSessions()

    suspend fun getSessionById(id: Long): VibrationSession? = dao.getSessionById(id)

    /**
     * Returns the new row id; a session whose id already exists replaces that row.
     */
    suspend fun insertSession(session: VibrationSession): Long = dao.insertSession(session)

    suspend fun deleteSession(session: VibrationSession) = dao.deleteSession(session)

    suspend fun deleteSessionById(id: Long) = dao.deleteSessionById(id)
}
