/*
 * Drives MainActivity's Compose screens end to end against the API server that VibraStub starts.
 * The tests cover splash then login, a good and a bad login, registration, the plans screen and
 * leaving it with back, dark mode carrying over to a new activity, and the update dialog. The rule
 * chain starts the server first, which sets vibra.server. It then resets the app's data and starts
 * the accelerometer feed, and only after that launches the activity. The app therefore has the
 * server address and empty storage from its first frame. Most tests create the account straight
 * through VibraApiClient and then log in through the UI.
 */
package com.example.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.AccelerometerStandIn
import com.example.MainActivity
import com.example.VibraStub
import com.example.awaitText
import com.example.data.VibraApiClient
import com.example.FreshAppData
import com.example.viewmodel.VibrationViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AppScreensTest {
    /**
     * Kept as a field so that manualUpdateCheckOpensTheDialogThatIsDismissed can restart the
     * server with another version.
     */
    private val stub = VibraStub(version = "10.0")
    /**
     * Created here but placed innermost in the chain, so the activity starts only after every
     * other rule's before has run.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(FreshAppData()).around(AccelerometerStandIn()).around(compose)

    private val email = "bruno@exemplo.com"
    private val senha = "senha1234"

    /**
     * Waits for the login title first, because the splash screen comes before it.
     */
    private fun logIn(password: String = senha) {
        compose.awaitText("Acesso à plataforma")
        compose.onNodeWithText("E-mail").performTextReplacement(email)
        compose.onNodeWithText("Senha").performTextReplacement(password)
        compose.onNodeWithText("Entrar").performClick()
    }

    /**
     * The account is made on the server directly, not through the screens. The awaited line proves
     * the dashboard has loaded the organisation and plan that the server returned.
     */
    private fun accountAndLogin() {
        VibraApiClient.register("Bruno Lima", email, senha)
        logIn()
        compose.awaitText("Organização: ORG-0001 · Plano FREE")
    }

    @Test
    fun splashThenLogin() {
        compose.onNodeWithText("Vibra Análise").assertExists()
        compose.awaitText("Acesso à plataforma")
    }

    @Test
    fun loginAgainstTheServerOpensTheDashboard() {
        accountAndLogin()
        compose.onNodeWithText(email).assertExists()
    }

    @Test
    fun loginErrorIsShown() {
        VibraApiClient.register("Bruno Lima", email, senha)
        logIn(password = "errada123")
        // The error text includes the HTTP status the server answered with.
        compose.awaitText("Credenciais inválidas (401)")
    }

    @Test
    fun registrationShowsItsSuccessMessage() {
        compose.awaitText("Acesso à plataforma")
        compose.onNodeWithText("Não tem conta? Cadastre-se").performClick()
        compose.onNodeWithText("Nome completo").performTextReplacement("Bruno Lima")
        compose.onNodeWithText("E-mail").performTextReplacement(email)
        compose.onNodeWithText("Senha").performTextReplacement(senha)
        compose.onNodeWithText("Confirmar senha").performTextReplacement(senha)
        compose.onNodeWithText("Li e aceito os Termos de Uso").performClick()
        compose.onNodeWithText("Cadastrar").performClick()
        compose.awaitText("Cadastro realizado com sucesso! Efetuando login automático...")
    }

    @Test
    fun plansShowTheServersTierAndLimitAndBackLeavesThem() {
        accountAndLogin()
        compose.onNodeWithText("Planos").performClick()
        compose.awaitText("Plano atual: FREE")
        compose.onNodeWithText("Equipamentos cadastrados: 0 de 3").assertExists()
        compose.onNodeWithText("FREE (plano atual)").assertExists()
        // The press goes through the activity's dispatcher on the UI thread, so it reaches the
        // app's BackHandler, which is enabled on PLANS.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("Organização: ORG-0001 · Plano FREE")
    }

    @Test
    fun darkModeIsKeptForANewActivity() {
        accountAndLogin()
        // substring is needed because the switch's label holds more than these words. assertIsOn
        // then checks the switch's toggle state.
        compose.onNodeWithText("Modo escuro", substring = true).performClick().assertIsOn()
        // The new activity has its own ViewModelStore and so a new view model. Its darkMode can
        // only be true if the setting was stored and read back.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(ViewModelProvider(next)[VibrationViewModel::class.java].darkMode.value)
    }

    @Test
    fun manualUpdateCheckOpensTheDialogThatIsDismissed() {
        accountAndLogin()
        // The restart starts a new process on a new port and sets vibra.server again. The check
        // reaches it only if the app reads the property when it sends the request.
        stub.restart("10.1")
        compose.onNodeWithText("Verificar atualizações").performClick()
        compose.awaitText("A versão 10.1 do aplicativo está disponível.")
        compose.onNodeWithText("Fechar").performClick()
        // Checked right after the click, with no wait, relying on the compose rule settling before
        // it asserts.
        compose.onNodeWithText("A versão 10.1 do aplicativo está disponível.").assertDoesNotExist()
        compose.onNodeWithText("Demonstração").performClick()
        compose.awaitText("A versão 8.0 (Demonstração) do aplicativo está disponível.")
    }
}
