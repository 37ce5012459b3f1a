/*
 * Picks which screen to draw from the view model's activeScreen flow and draws it inside
 * system-bar padding, with the update dialog composed over it. Navigation is driven by state:
 * screens call setScreen or navigateBack on the view model, and this function only reacts to the
 * new value. The id of the session opened from the history list is kept here in remembered state
 * and passed on to the details screen. The file also holds the small layout helpers used by the
 * screens: a scrolling padded column, a card section, error text and one toggle per axis.
 */
package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.viewmodel.ScreenState
import com.example.viewmodel.VibrationViewModel

/** The screens that navigateBack knows how to leave. */
private val BACK_SCREENS = setOf(ScreenState.HISTORY, ScreenState.FFT_ANALYSIS, ScreenState.HISTORY_DETAILS, ScreenState.PLANS)

@Composable
fun VibraApp(viewModel: VibrationViewModel) {
    val screen by viewModel.activeScreen.collectAsState()
    // remember keeps the id across recompositions only. The HISTORY callback sets it before
    // switching screens, so HISTORY_DETAILS already has it on its first draw.
    var detailsSessionId by remember { mutableStateOf<Long?>(null) }

    // Back is intercepted only on the screens in BACK_SCREENS. On SPLASH, LOGIN, REGISTER and
    // DASHBOARD the handler is disabled, and the press goes to the next handler in line.
    BackHandler(enabled = screen in BACK_SCREENS) { viewModel.navigateBack() }

    Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
        when (screen) {
            ScreenState.SPLASH -> SplashScreen(viewModel)
            ScreenState.LOGIN -> LoginScreen(viewModel)
            ScreenState.REGISTER -> RegisterScreen(viewModel)
            ScreenState.DASHBOARD -> DashboardScreen(viewModel)
            ScreenState.PLANS -> PlansScreen(viewModel)
            // The trailing lambda is the onOpen callback. It stores the id first and then changes
            // the screen, so the details screen never draws with the previous id.
            ScreenState.HISTORY -> HistoryScreen(viewModel) { session ->
                detailsSessionId = session.id
                viewModel.setScreen(ScreenState.HISTORY_DETAILS)
            }
            ScreenState.HISTORY_DETAILS -> HistoryDetailsScreen(viewModel, detailsSessionId)
            ScreenState.FFT_ANALYSIS -> AnalysisScreen(viewModel)
        }
    }
    // Composed after the Box on every screen. The dialog appears only while showUpdateDialog is
    // true.
    UpdateDialog(viewModel)
}

@Composable
private fun UpdateDialog(viewModel: VibrationViewModel) {
    val show by viewModel.showUpdateDialog.collectAsState()
    val version by viewModel.latestVersionName.collectAsState()
    // Both the Fechar button and dismissing outside the dialog call dismissUpdateDialog, so that
    // flag alone controls whether the dialog is visible.
    if (show) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdateDialog() },
            title = { Text("Atualização disponível") },
            text = { Text("A versão $version do aplicativo está disponível.") },
            confirmButton = { TextButton(onClick = { viewModel.dismissUpdateDialog() }) { Text("Fechar") } }
        )
    }
}

/** A scrolling column with the screens' common padding and spacing. */
@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before the padding, so the 16 dp inset scrolls along with the
    // content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

@Composable
internal fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
internal fun ErrorText(text: String) = Text(text, color = MaterialTheme.colorScheme.error)

/** One toggle per axis, for the charts. */
@Composable
internal fun AxisToggles(show: List<Boolean>, onChange: (List<Boolean>) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // show is indexed from 0 to 2, so it must hold at least three entries. Clicking chip i
        // sends a new list with only entry i flipped; for example, [true, false, true] becomes
        // [true, true, true] when Y is clicked. The chip changes only when the caller feeds that
        // list back in as show.
        listOf("X", "Y", "Z").forEachIndexed { i, axis ->
            FilterChip(selected = show[i], onClick = { onChange(show.mapIndexed { j, on -> if (j == i) !on else on }) }, label = { Text("Eixo $axis") })
        }
    }
}
