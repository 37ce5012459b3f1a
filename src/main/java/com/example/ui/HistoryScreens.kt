/*
 * Shows the saved vibration sessions as a list and shows one session in detail. Both screens
 * collect the view model's sessions flow, so each one redraws whenever that flow emits. A tap on a
 * list card passes the session to the caller's onOpen. Excluir hands the session to the view model
 * for deletion. The details screen looks its session up by id in that same list, so an unknown or
 * deleted id shows a not-found message instead of the card and its actions. Both screens start
 * with a Voltar button that calls navigateBack.
 */
package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.VibrationSession
import com.example.viewmodel.VibrationViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each call builds its own SimpleDateFormat, so no formatter is shared between threads. The
 * timestamp is read as epoch milliseconds and printed in the default locale and time zone as
 * day/month/year with 24-hour time.
 */
private fun formatDate(timestamp: Long) = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date(timestamp))

@Composable
fun HistoryScreen(viewModel: VibrationViewModel, onOpen: (VibrationSession) -> Unit) {
    val sessions by viewModel.sessions.collectAsState()
    ScreenColumn {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { viewModel.navigateBack() }) { Text("Voltar") }
            Text("Histórico de medições", style = MaterialTheme.typography.titleMedium)
        }
        // The message and the loop both run. With no sessions the loop draws nothing, so only the
        // message shows.
        if (sessions.isEmpty()) Text("Nenhuma sessão salva.")
        sessions.forEach { session ->
            Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(session) }) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column whatever width the Excluir button leaves
                    // free in the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(session.name, fontWeight = FontWeight.Bold)
                        Text(formatDate(session.timestamp))
                        Text("${session.sampleCount} amostras · " + if (session.isUploaded) "Enviada" else "Não enviada")
                    }
                    TextButton(onClick = { viewModel.deleteSession(session) }) { Text("Excluir") }
                }
            }
        }
    }
}

@Composable
fun HistoryDetailsScreen(viewModel: VibrationViewModel, sessionId: Long?) {
    val sessions by viewModel.sessions.collectAsState()
    // sessionId stays null until a card has been opened. In that case find returns null and the
    // not-found branch runs, which is also what happens after the session is deleted.
    val session = sessions.find { it.id == sessionId }
    val context = LocalContext.current
    ScreenColumn {
        OutlinedButton(onClick = { viewModel.navigateBack() }) { Text("Voltar") }
        if (session == null) {
            Text("Sessão não encontrada.")
            // After this early return from the column's content lambda, session is smart-cast to
            // non-null for every line below.
            return@ScreenColumn
        }
        SectionCard {
            Text(session.name, style = MaterialTheme.typography.titleMedium)
            Text("Data: ${formatDate(session.timestamp)}")
            // Locale.US keeps the decimal separator a dot whatever the device locale. %.0f rounds,
            // so 199.6 shows as 200 Hz.
            Text(String.format(Locale.US, "Taxa de amostragem: %.0f Hz", session.samplingRate))
            Text(String.format(Locale.US, "Duração: %.2f s", session.durationSeconds))
            Text("Amostras: ${session.sampleCount}")
            Text("Enviada à plataforma: " + if (session.isUploaded) "sim" else "não")
            Text("Observações: ${session.observations.ifBlank { "—" }}")
            // A non-null fftDataText is the only thing checked here. The same test enables the
            // Compartilhar FFT button below.
            Text("Análise FFT: " + if (session.fftDataText != null) "disponível" else "ainda não calculada")
        }
        Button(onClick = { viewModel.selectSession(session) }, modifier = Modifier.fillMaxWidth()) { Text("Analisar") }
        OutlinedButton(onClick = { viewModel.shareRawDataText(context, session) }, modifier = Modifier.fillMaxWidth()) {
            Text("Compartilhar dados brutos")
        }
        // This button is disabled exactly when the Análise FFT line above says the analysis has
        // not been calculated.
        OutlinedButton(
            onClick = { viewModel.shareFftDataText(context, session) },
            enabled = session.fftDataText != null,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Compartilhar FFT") }
    }
}
