package com.example

import android.content.Context
import android.os.Looper
import com.example.data.VibrationDatabase
import java.io.File
import java.time.Duration
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps the app's statics, and the framework's cache of preferences, between tests:
 * each test opens its own database and starts with no stored login or settings, and with the
 * keystore that a phone has.
 */
fun resetDatabaseSingleton() {
    AndroidKeyStoreStandIn.install()
    val field = VibrationDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as VibrationDatabase?)?.close()
    field.set(null, null)
    RuntimeEnvironment.getApplication().getSharedPreferences("secure_vibra_prefs", Context.MODE_PRIVATE).edit().clear().commit()
}

/** [resetDatabaseSingleton] as a rule, with what a started activity needs besides. */
class FreshAppData : ExternalResource() {
    public override fun before() {
        resetDatabaseSingleton()
        // The view model factory's singleton would hand an earlier test's Application to the app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper (and its clock) until [condition] holds, for at most 20 s of real time. */
fun awaitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Starts the API stand-in (stubs/vibra_stub.py) on a free port and points vibra.server at it. */
class VibraStub(private var version: String? = null) : ExternalResource() {
    private var process: Process? = null

    public override fun before() {
        var dataFile = File("stubs/vibra_stub.json")
        version?.let { v ->
            val custom = File.createTempFile("vibra_stub", ".json")
            custom.writeText(JSONObject(dataFile.readText()).put("versao_app", v).toString())
            dataFile = custom
        }
        val started = ProcessBuilder("python3", "stubs/vibra_stub.py", "--port", "0", "--data", dataFile.path)
            .redirectErrorStream(true).start()
        process = started
        val line = started.inputStream.bufferedReader().readLine() ?: error("stub did not start")
        System.setProperty("vibra.server", "http://127.0.0.1:" + line.substringAfterLast(' '))
    }

    public override fun after() {
        process?.destroy()
        System.clearProperty("vibra.server")
    }

    fun restart(version: String) {
        after()
        this.version = version
        before()
    }
}

/** Waits, running the main looper and the composition's clock, until a node with [text] is shown. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = awaitUntil(text) {
    mainClock.advanceTimeBy(50)
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
