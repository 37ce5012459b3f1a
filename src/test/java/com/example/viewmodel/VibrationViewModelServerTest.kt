/*
 * Robolectric tests that drive VibrationViewModel end to end against the VibraStub rule, covering
 * registration, login and logout, the plan status refresh, measurement uploads, the plan limit,
 * the automatic logout on 401, and update checks. Helpers call VibraApiClient directly to create
 * the account and fill the organization with machines and components. Only then do they build a
 * view model and log it in. The view model works asynchronously, so each step polls its state
 * flows with awaitUntil before asserting. The database singleton is reset before each test.
 */
package com.example.viewmodel

import android.content.Context
import com.example.AndroidKeyStoreStandIn
import com.example.VibraStub
import com.example.awaitUntil
import com.example.data.SecureStorage
import com.example.data.VibraApiClient
import com.example.data.VibrationSession
import com.example.resetDatabaseSingleton
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric supplies the application context, the shared preferences and the ShadowToast read by
 * the update test.
 */
@RunWith(RobolectricTestRunner::class)
class VibrationViewModelServerTest {
    /**
     * A fresh stub comes up for each test; the update test restarts it with "10.0".
     */
    @get:Rule
    val stub = VibraStub()

    private val app = RuntimeEnvironment.getApplication()
    private val email = "ana@exemplo.com"
    /**
     * The password mixes letters and digits, so it passes the check that rejects "somenteletras".
     */
    private val senha = "senha1234"

    /**
     * Runs before each test, so the repository behind storedSessions starts from a fresh database
     * singleton.
     */
    @Before
    fun reset() = resetDatabaseSingleton()

    /**
     * Registers and logs in through the API client, not the view model, and returns the
     * organization from the login answer. The first assertion stops the test if registration
     * fails, and the `!!` throws if the login carries no organization.
     */
    private fun account(): String {
        assertTrue(VibraApiClient.register("Ana Souza", email, senha).success)
        return VibraApiClient.login(email, senha).organization!!
    }

    /**
     * Sends one sample per axis at 400 Hz under the given machine and component. In the shown
     * tests each new machine name adds one to the plan count, so three calls fill the FREE limit
     * of 3.
     */
    private fun sendRaw(org: String, machine: String, component: String) = assertTrue(
        VibraApiClient.uploadRawSamples(email, senha, org, machine, component, "2026-01-01 10:00:00", 400.0,
            listOf(0.1f), listOf(0.2f), listOf(9.8f)).success
    )

    /**
     * Login runs asynchronously, so the view model is returned only once isLoggedIn turns true.
     */
    private fun loggedIn(): VibrationViewModel = VibrationViewModel(app).apply {
        login(email, senha)
        awaitUntil("login") { isLoggedIn.value }
    }

    /** Opens a stored 25 Hz sine recording on the analysis screen, as HISTORY does. */
    private fun VibrationViewModel.analyseSine() {
        // There are 512 rows at 400 Hz, which is 1.28 s and matches durationSeconds. X is a 25 Hz
        // sine, and 25 Hz × 1.28 s gives 32 whole cycles. With a bin width of 400/512 = 0.78125 Hz
        // the peak lands exactly on bin 32. Y alternates between 0 and 0.1, and Z stays at 9.8.
        val csv = StringBuilder("Tempo(s);X;Y;Z\n")
        for (i in 0 until 512) {
            val t = i / 400f
            csv.append(com.example.data.AccelSample(t, sin(2 * PI * 25 * t).toFloat(), 0.1f * (i % 2), 9.8f)).append("\n")
        }
        selectSession(VibrationSession(name = "Sessão teste", timestamp = 1_700_000_000_000, samplingRate = 400.0,
            durationSeconds = 1.28, sampleCount = 512, rawDataText = csv.toString()))
        // Waits until the FFT has finished and produced frequencies, so the upload tests can read
        // dominantPeakAmpX.
        awaitUntil("FFT") { !isCalculatingFft.value && fftFrequencies.value.isNotEmpty() }
    }

    /**
     * Takes only the first emission of the session flow, which is a snapshot and is re-read on
     * every poll.
     */
    private fun storedSessions(vm: VibrationViewModel) = runBlocking { vm.repository.allSessions.first() }

    @Test
    fun registrationSucceedsThenLogsInAutomatically() {
        val vm = VibrationViewModel(app)
        vm.register("Ana Souza", email, senha, senha, aceiteTermos = true)
        awaitUntil("success message") { vm.registerSuccess.value != null }
        assertEquals("Cadastro realizado com sucesso! Efetuando login automático...", vm.registerSuccess.value)
        awaitUntil("automatic login") { vm.isLoggedIn.value }
        assertEquals(ScreenState.DASHBOARD, vm.activeScreen.value)
        assertEquals(email, vm.getLoggedUserEmail())
    }

    @Test
    fun registrationChecksStopBeforeTheServer() {
        val vm = VibrationViewModel(app)
        vm.register("Ana Souza", email, senha, senha, aceiteTermos = false)
        assertEquals("Você deve ler e aceitar os Termos de Uso para prosseguir.", vm.registerError.value)
        vm.register("Ana Souza", email, senha, "outra1234", aceiteTermos = true)
        assertEquals("As senhas não coincidem.", vm.registerError.value)
        vm.register("Ana Souza", "ana@", senha, senha, aceiteTermos = true)
        assertEquals("Formato de e-mail inválido.", vm.registerError.value)
        vm.register("Ana Souza", email, "somenteletras", "somenteletras", aceiteTermos = true)
        assertEquals("A senha deve conter letras e números para sua segurança.", vm.registerError.value)
        assertFalse(vm.isRegistering.value)
        assertEquals(401, VibraApiClient.login(email, senha).code)
    }

    /**
     * One raw upload gives a count of 1 against the FREE limit of 3, and the fresh stub hands out
     * "ORG-0001". Logout must clear the organization lists and the stored login.
     */
    @Test
    fun loginStoresPlanAndOrganizationListsThenLogoutClearsThem() {
        sendRaw(account(), "Bomba 1", "Motor")
        val vm = loggedIn()
        assertEquals(ScreenState.DASHBOARD, vm.activeScreen.value)
        assertEquals("FREE", vm.subscriptionTier.value)
        assertEquals(1, vm.equipamentosCadastrados.value)
        assertEquals(3, vm.limiteEquipamentos.value)
        assertEquals(listOf("Bomba 1"), vm.orgMachines.value)
        assertEquals(listOf("Motor"), vm.orgComponents.value)
        assertEquals("ORG-0001", vm.getLoggedUserOrganization())

        vm.logout()
        assertFalse(vm.isLoggedIn.value)
        assertEquals(ScreenState.LOGIN, vm.activeScreen.value)
        assertTrue(vm.orgMachines.value.isEmpty())
        assertFalse(SecureStorage.isLoggedIn(app))
    }

    @Test
    fun loginWithoutAKeystoreWritesNoClearCredentials() {
        account()
        AndroidKeyStoreStandIn.remove()
        loggedIn()
        val plain = app.getSharedPreferences("secure_vibra_prefs", Context.MODE_PRIVATE).all.values
        assertFalse(plain.contains(senha) || plain.contains(email))
    }

    /**
     * An empty field is rejected at once, while a wrong password needs the server answer, hence
     * the wait on isLoggingIn.
     */
    @Test
    fun loginErrorsAreShown() {
        account()
        val vm = VibrationViewModel(app)
        vm.login("", senha)
        assertEquals("Por favor, preencha todos os campos.", vm.loginError.value)
        vm.login(email, "errada123")
        awaitUntil("login answer") { !vm.isLoggingIn.value }
        assertEquals("Credenciais inválidas (401)", vm.loginError.value)
        assertFalse(vm.isLoggedIn.value)
    }

    /**
     * The machine is added after login, so the view model sees it only after the silent refresh
     * re-reads the plan status.
     */
    @Test
    fun silentRefreshReadsThePlanStatusAgain() {
        val org = account()
        val vm = loggedIn()
        sendRaw(org, "Compressor", "Mancal")
        vm.refreshSubscriptionStatusSilently()
        awaitUntil("refreshed counts") { vm.equipamentosCadastrados.value == 1 }
        assertEquals(listOf("Compressor"), vm.orgMachines.value)
    }

    /**
     * A machine name of " " counts as blank. A raw upload stores a session named
     * "machine-component" with its observations. On the first FFT upload picosX equals the local
     * peak, with the stub's limits of 0.5 and 1.5 and no existing value. On the second upload
     * medExistX equals the first peak, and the count stays 1 because the machine is the same.
     */
    @Test
    fun registerMeasurementSavesLocallyAndSendsRawOrFftPoints() {
        account()
        val vm = loggedIn()
        vm.analyseSine()

        vm.registerMeasurement(" ", "Motor", "", false) {}
        assertEquals("O nome da máquina e o componente são obrigatórios.", vm.uploadError.value)

        vm.registerMeasurement("Bomba 1", "Motor", "ruído", false) {}
        awaitUntil("raw upload") { vm.uploadStatus.value == "Medição registrada! Salva localmente e enviada com sucesso!" }
        awaitUntil("stored session") { storedSessions(vm).any { it.name == "Bomba 1-Motor" && it.isUploaded && it.observations == "ruído" } }

        vm.registerMeasurement("Bomba 1", "Motor", "", true) {}
        awaitUntil("first FFT upload") { vm.uploadComparison.value?.picosX != null }
        val first = vm.uploadComparison.value!!
        assertEquals(vm.dominantPeakAmpX.value.toDouble(), first.picosX!!, 1e-6)
        assertEquals(0.5, first.limMonX!!, 0.0)
        assertEquals(1.5, first.limAleZ!!, 0.0)
        assertNull(first.medExistX)

        vm.registerMeasurement("Bomba 1", "Motor", "", true) {}
        awaitUntil("second FFT upload") { vm.uploadComparison.value?.medExistX != null }
        assertEquals(first.picosX!!, vm.uploadComparison.value!!.medExistX!!, 1e-9)
        assertEquals(1, vm.equipamentosCadastrados.value)
    }

    /**
     * After a successful upload the callback has run, the session is stored as uploaded and
     * becomes the selected session.
     */
    @Test
    fun uploadSessionInsertsTheSentSession() {
        account()
        val vm = loggedIn()
        vm.analyseSine()
        var succeeded = false
        vm.uploadSession("Compressor", "Mancal", "obs", false) { succeeded = true }
        awaitUntil("upload") { vm.uploadStatus.value == "Dados de vibração enviados com sucesso!" }
        assertTrue(succeeded)
        awaitUntil("stored session") { storedSessions(vm).any { it.name == "Compressor-Mancal" && it.isUploaded } }
        awaitUntil("selected session") { vm.selectedSession.value?.name == "Compressor-Mancal" }
    }

    /**
     * The three machines fill the FREE limit, so a fourth is refused with "limite_atingido" and
     * the plan values stay as they were. Storing a changed password then makes even an upload for
     * the existing M1 answer 401, which logs the user out.
     */
    @Test
    fun uploadPastThePlanLimitThenWithStaleCredentials() {
        val org = account()
        listOf("M1", "M2", "M3").forEach { sendRaw(org, it, "C") }
        val vm = loggedIn()
        vm.analyseSine()

        vm.uploadSession("M4", "C", "", false) {}
        awaitUntil("limit answer") { vm.uploadError.value != null }
        assertEquals("limite_atingido", vm.uploadError.value)
        assertEquals("FREE", vm.subscriptionTier.value)
        assertEquals(3, vm.equipamentosCadastrados.value)
        assertEquals(3, vm.limiteEquipamentos.value)

        SecureStorage.saveLogin(app, email, "trocada123", org)
        vm.uploadSession("M1", "C", "", false) {}
        awaitUntil("logout") { !vm.isLoggedIn.value }
        assertEquals("Não autorizado (401). Efetuando logout automático.", vm.uploadError.value)
        assertEquals(ScreenState.LOGIN, vm.activeScreen.value)
    }

    @Test
    fun manualUpdateCheckShowsNewVersionOrUpToDateToast() {
        // A manual check asked for while another one runs does nothing, so it is asked for again
        // until its outcome shows.
        fun manualCheckUntil(vm: VibrationViewModel, what: String, shown: () -> Boolean) =
            awaitUntil(what) { shown() || run { vm.checkForUpdates(isManualCheck = true); false } }

        val vm = VibrationViewModel(app)
        // Building the view model starts an automatic check, and against the stub offering "10.1"
        // that check opens the dialog.
        awaitUntil("automatic check") { vm.showUpdateDialog.value }
        vm.dismissUpdateDialog()
        manualCheckUntil(vm, "manual check") { vm.showUpdateDialog.value }
        assertEquals("10.1", vm.latestVersionName.value)

        // After the restart with "10.0", a new view model's manual check finds nothing newer and
        // answers with a toast instead of the dialog.
        stub.restart("10.0")
        val current = VibrationViewModel(app)
        manualCheckUntil(current, "toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Aplicativo atualizado (10.0). Nenhuma nova versão encontrada.", ShadowToast.getTextOfLatestToast())
        assertFalse(current.showUpdateDialog.value)
    }
}
