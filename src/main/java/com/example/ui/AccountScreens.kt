package com.example.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.viewmodel.ScreenState
import com.example.viewmodel.VibrationViewModel
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(viewModel: VibrationViewModel) {
    LaunchedEffect(Unit) {
        delay(1500)
        viewModel.setScreen(if (viewModel.isLoggedIn.value) ScreenState.DASHBOARD else ScreenState.LOGIN)
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.ic_vibe_logo), contentDescription = "Logotipo", modifier = Modifier.size(96.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
    }
}

/** A single-line text field across the width, with its label; [password] hides what is typed. */
@Composable
internal fun TextInput(value: String, label: String, password: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun LoginScreen(viewModel: VibrationViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var senha by rememberSaveable { mutableStateOf("") }
    val isLoggingIn by viewModel.isLoggingIn.collectAsState()
    val error by viewModel.loginError.collectAsState()

    ScreenColumn {
        Image(painterResource(R.drawable.ic_vibe_logo), contentDescription = null, modifier = Modifier.size(64.dp))
        Text("Acesso à plataforma", style = MaterialTheme.typography.headlineSmall)
        TextInput(email, "E-mail") { email = it }
        TextInput(senha, "Senha", password = true) { senha = it }
        error?.let { ErrorText(it) }
        if (isLoggingIn) {
            CircularProgressIndicator()
        } else {
            Button(onClick = { viewModel.login(email.trim(), senha) }, modifier = Modifier.fillMaxWidth()) { Text("Entrar") }
        }
        TextButton(onClick = {
            viewModel.clearRegisterFlags()
            viewModel.setScreen(ScreenState.REGISTER)
        }) { Text("Não tem conta? Cadastre-se") }
    }
}

@Composable
fun RegisterScreen(viewModel: VibrationViewModel) {
    var nome by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var senha by rememberSaveable { mutableStateOf("") }
    var confirmacao by rememberSaveable { mutableStateOf("") }
    var aceite by rememberSaveable { mutableStateOf(false) }
    val isRegistering by viewModel.isRegistering.collectAsState()
    val error by viewModel.registerError.collectAsState()
    val success by viewModel.registerSuccess.collectAsState()

    ScreenColumn {
        Text("Criar conta", style = MaterialTheme.typography.headlineSmall)
        TextInput(nome, "Nome completo") { nome = it }
        TextInput(email, "E-mail") { email = it }
        TextInput(senha, "Senha", password = true) { senha = it }
        TextInput(confirmacao, "Confirmar senha", password = true) { confirmacao = it }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.toggleable(value = aceite, onValueChange = { aceite = it })) {
            Checkbox(checked = aceite, onCheckedChange = null)
            Text("Li e aceito os Termos de Uso")
        }
        error?.let { ErrorText(it) }
        success?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) }
        if (isRegistering) {
            CircularProgressIndicator()
        } else {
            Button(onClick = { viewModel.register(nome, email, senha, confirmacao, aceite) }, modifier = Modifier.fillMaxWidth()) {
                Text("Cadastrar")
            }
        }
        TextButton(onClick = {
            viewModel.clearRegisterFlags()
            viewModel.setScreen(ScreenState.LOGIN)
        }) { Text("Já tenho conta: voltar ao login") }
    }
}

/** The plans the app knows, with the equipment limits it gives them; information only. */
private val PLANS = listOf("FREE" to 3, "PRATA" to 20, "OURO" to 100, "CORPORATIVO" to 9999)

@Composable
fun PlansScreen(viewModel: VibrationViewModel) {
    val tier by viewModel.subscriptionTier.collectAsState()
    val cadastrados by viewModel.equipamentosCadastrados.collectAsState()
    val limite by viewModel.limiteEquipamentos.collectAsState()

    ScreenColumn {
        Text("Planos", style = MaterialTheme.typography.headlineSmall)
        SectionCard {
            Text("Plano atual: $tier", fontWeight = FontWeight.Bold)
            Text("Equipamentos cadastrados: $cadastrados de $limite")
        }
        PLANS.forEach { (name, max) ->
            SectionCard {
                Text(if (name == tier) "$name (plano atual)" else name, fontWeight = FontWeight.Bold)
                Text("Até $max equipamentos monitorados")
            }
        }
        Text("A contratação e a mudança de plano são feitas pela plataforma.")
        Button(onClick = { viewModel.navigateBack() }) { Text("Voltar") }
    }
}
