package com.example

import android.os.Looper
import com.example.data.VibrationDatabase
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Robolectric keeps the app's statics between tests: each test opens its own database. */
fun resetDatabaseSingleton() {
    val field = VibrationDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as VibrationDatabase?)?.close()
    field.set(null, null)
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
