/*
 * Tests the Room session store on Robolectric's SQLite. One test covers insert, listing,
 * replacement and deletion while it watches the all-sessions flow. The other test writes a
 * version-1 database file by hand and opens it through getDatabase to check that the migration
 * keeps the existing row. The database singleton and stored preferences are reset both before and
 * after each test, so every test opens its own database.
 */
package com.example.data

import android.database.sqlite.SQLiteDatabase
import com.example.resetDatabaseSingleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VibrationDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The two annotations on one function run the same reset on both sides of each test.
     */
    @Before
    @After
    fun reset() = resetDatabaseSingleton()

    private fun session(name: String, timestamp: Long) = VibrationSession(
        name = name, timestamp = timestamp, samplingRate = 400.0, durationSeconds = 1.0,
        sampleCount = 2, rawDataText = "Tempo(s);X;Y;Z\n0.000;1.0000;2.0000;3.0000\n"
    )

    @Test
    fun sessionsAreStoredListedNewestFirstReplacedAndDeleted() = runBlocking {
        val dao = VibrationDatabase.getDatabase(context).vibrationSessionDao()
        val emissions = Channel<List<VibrationSession>>(Channel.UNLIMITED)
        // The collector runs on IO and pushes every emission into an unbounded channel, so the
        // test can read the emissions one at a time and in order. Each receive below has a 5 s
        // limit, so a missing emission fails the test instead of hanging it.
        val watcher = launch(Dispatchers.IO) { dao.getAllSessions().collect { emissions.send(it) } }
        // The first emission is the empty table, before anything has been inserted.
        assertTrue(withTimeout(5000) { emissions.receive() }.isEmpty())

        val olderId = dao.insertSession(session("antiga", 1000))
        assertEquals(1, withTimeout(5000) { emissions.receive() }.size)
        val newerId = dao.insertSession(session("nova", 2000).copy(fftDataText = "fft"))
        // Sorted newest first by timestamp: 2000 comes before 1000.
        assertEquals(listOf("nova", "antiga"), withTimeout(5000) { emissions.receive() }.map { it.name })
        assertEquals("fft", dao.getSessionById(newerId)?.fftDataText)

        val replaced = session("renomeada", 1000).copy(id = olderId, isUploaded = true, observations = "obs")
        // This requires an insert with an existing id to replace that row and to return the same
        // id, not a new one.
        assertEquals(olderId, dao.insertSession(replaced))
        assertEquals(replaced, dao.getSessionById(olderId))
        assertEquals(2, withTimeout(5000) { emissions.receive() }.size)

        // The object passed has a different name and timestamp but the row still goes, so deletion
        // matches on id alone.
        dao.deleteSession(session("outro nome", 0).copy(id = newerId))
        assertNull(dao.getSessionById(newerId))
        assertEquals(listOf("renomeada"), withTimeout(5000) { emissions.receive() }.map { it.name })
        dao.deleteSessionById(olderId)
        assertTrue(withTimeout(5000) { emissions.receive() }.isEmpty())
        watcher.cancel()
    }

    @Test
    fun versionOneDatabaseIsMigratedWithItsRows() = runBlocking {
        val file = context.getDatabasePath("vibration_database").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE vibration_sessions (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `samplingRate` REAL NOT NULL, `durationSeconds` REAL NOT NULL, `sampleCount` INTEGER NOT NULL, `rawDataText` TEXT NOT NULL)")
            db.execSQL("INSERT INTO vibration_sessions VALUES (7, 'v1', 123, 200.0, 2.5, 500, 'csv')")
            // Setting user_version to 1 makes Room see an older version and migrate when it opens
            // the file.
            db.version = 1
        }

        val migrated = VibrationDatabase.getDatabase(context).vibrationSessionDao().getSessionById(7)

        // The added columns must come back as null, false and an empty string, and the old values
        // must be unchanged.
        assertEquals(VibrationSession(7, "v1", 123, 200.0, 2.5, 500, "csv", null, false, ""), migrated)
    }
}
