/*
 * Tests recording, analysis and history on MainActivity, with AccelerometerStandIn sending a 25 Hz
 * sine on X at 500 events a second. The tests cover a recording that stops at a sample count, a
 * free recording that is paused and resumed, the saturation alarm and the rate warning, and
 * saving, reopening, sharing and deleting a measurement. One test checks that the sensor listener
 * is released when the activity is destroyed. Counts and states that the screens do not print are
 * read straight from the activity's view model. Every test that needs the dashboard creates the
 * account on the server and logs in through toDashboard.
 */
package com.example.ui

import android.content.Intent
import android.hardware.SensorManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.AccelerometerStandIn
import com.example.FreshAppData
import com.example.MainActivity
import com.example.VibraStub
import com.example.awaitText
import com.example.awaitUntil
import com.example.data.VibraApiClient
import com.example.viewmodel.RecordingState
import com.example.viewmodel.VibrationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MeasuringScreensTest {
    /**
     * Kept as a field so that a test can send single events through the same instance that the
     * chain started.
     */
    private val sensor = AccelerometerStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(VibraStub(version = "10.0")).around(FreshAppData()).around(sensor).around(compose)

    /**
     * A getter, so each use asks the provider again. The provider returns the activity's existing
     * view model, not a new one.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[VibrationViewModel::class.java]

    /**
     * Scrolls first because targets can sit below the visible part of the 1600 dp-tall screen, and
     * a click needs the node on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun toDashboard() {
        VibraApiClient.register("Carla Dias", "carla@exemplo.com", "senha1234")
        compose.awaitText("Acesso à plataforma")
        compose.onNodeWithText("E-mail").performTextReplacement("carla@exemplo.com")
        compose.onNodeWithText("Senha").performTextReplacement("senha1234")
        click("Entrar")
        compose.awaitText("Iniciar gravação")
    }

    /** A SAMPLE_COUNT recording of 512 samples, which stops by itself on FFT_ANALYSIS. */
    private fun recordAndAnalyse() {
        toDashboard()
        // With the feed at 500 events a second, 512 samples take about 1.02 s of the looper's
        // clock.
        compose.onNodeWithText("Número de amostras").performTextReplacement("512")
        click("Iniciar gravação")
        compose.awaitText("Picos dominantes e RMS")
    }

    private fun saveAndOpenHistory() {
        // The machine and component are joined with a hyphen into the session name that the
        // history list shows, Bomba 1-Motor.
        compose.onNodeWithText("Máquina").performScrollTo().performTextReplacement("Bomba 1")
        compose.onNodeWithText("Componente").performScrollTo().performTextReplacement("Motor")
        click("Salvar localmente")
        compose.awaitText("Leitura salva localmente com sucesso!")
        // The analysis screen opened by a recording goes back to HISTORY.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("Bomba 1-Motor")
    }

    @Test
    fun sampleCountRecordingStopsByItselfAndShowsTheSignalsPeak() {
        recordAndAnalyse()
        // 25.00 Hz is the feed's SIGNAL_HZ. The recording must also have left the view model in
        // IDLE without any stop click.
        compose.onNodeWithText("X: pico em 25.00 Hz", substring = true).assertExists()
        assertEquals(RecordingState.IDLE, viewModel.recordingState.value)
    }

    @Test
    fun pauseAndResumeKeepTheSamples() {
        toDashboard()
        // Livre sets no sample count, so only Parar ends this recording.
        click("Livre")
        click("Iniciar gravação")
        awaitUntil("samples") { viewModel.recordedCount.value >= 100 }
        click("Pausar")
        val paused = viewModel.recordedCount.value
        compose.awaitText("Retomar")
        // The feed's Z is always 9.81, so a non-zero liveZ shows that events keep arriving during
        // the pause. The unchanged count then shows that those events are not recorded.
        awaitUntil("a while paused") { viewModel.liveZ.value != 0f }
        assertEquals(paused, viewModel.recordedCount.value)
        click("Retomar")
        awaitUntil("recording again") { viewModel.recordingState.value == RecordingState.RECORDING }
        assertTrue(viewModel.recordedCount.value >= paused)
        awaitUntil("more samples") { viewModel.recordedCount.value >= paused + 100 }
        click("Parar")
        compose.awaitText("Picos dominantes e RMS")
        // More samples than at the pause means the samples from before the pause were kept and the
        // new ones added to them.
        assertTrue(viewModel.selectedSessionSamples.value.size > paused)
    }

    @Test
    fun closingTheAppStopsTheAccelerometer() {
        val vm = viewModel
        val manager = shadowOf(compose.activity.getSystemService(SensorManager::class.java))
        // The view model itself is the listener registered with the sensor manager while the app
        // runs.
        assertTrue(manager.hasListener(vm))
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(manager.hasListener(vm))
    }

    @Test
    fun saturationAlarmAndRateWarningAreShown() {
        toDashboard()
        // Sent on the UI thread because the feed delivers its events on the main looper. An X of
        // 25 is far above the feed's ±2 sine and sets off the alarm.
        compose.runOnUiThread { sensor.send(25f, 0f, 9.81f) }
        compose.awaitText("Alarme: sensor saturado!", substring = true)
        click("Dispensar alarme")
        compose.onNodeWithText("Alarme: sensor saturado!", substring = true).assertDoesNotExist()

        click("600 Hz")
        compose.awaitText("Aviso: O celular suporta no máximo ~500 Hz", substring = true)
        // The target is held at 500, the most that the sensor added by AccelerometerStandIn
        // allows.
        assertEquals(500, viewModel.targetSamplingRate.value)
    }

    @Test
    fun savedMeasurementIsListedReopensWithTheSamePeakAndIsDeleted() {
        recordAndAnalyse()
        saveAndOpenHistory()
        click("Bomba 1-Motor")
        click("Analisar")
        // Analisar reopens the stored session, and the peak found must match the one shown right
        // after recording.
        compose.awaitText("X: pico em 25.00 Hz", substring = true)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back from this analysis lands on the history list, where the Excluir button is.
        compose.awaitText("Excluir")
        click("Excluir")
        compose.awaitText("Nenhuma sessão salva.")
    }

    @Test
    fun detailsShareTheRawDataThroughTheFileProvider() {
        recordAndAnalyse()
        saveAndOpenHistory()
        click("Bomba 1-Motor")
        compose.awaitText("Amostras:", substring = true)
        click("Compartilhar dados brutos")
        // Sharing starts a chooser whose wrapped intent carries the file's content URI in
        // EXTRA_STREAM.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.aistudio.vibraanalysis.zbyqwt.fileprovider", uri.authority)
        val text = compose.activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // The shared file begins with the same header as the raw data text stored for a session,
        // with fields separated by semicolons.
        assertTrue(text.startsWith("Tempo(s);X;Y;Z\n"))
    }

    @Test
    fun registeringWithABlankMachineIsRefused() {
        recordAndAnalyse()
        // Only the component is filled in, and the machine is left blank, which must be refused.
        compose.onNodeWithText("Componente").performScrollTo().performTextReplacement("Motor")
        click("Registrar medição")
        compose.awaitText("O nome da máquina e o componente são obrigatórios.")
    }
}
