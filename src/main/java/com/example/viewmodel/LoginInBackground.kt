/*
 * Performs a login request, then on the main dispatcher clears the logging-in flag. On success it
 * stores the credentials, sets the subscription tier and equipment figures, caches the machine and
 * component lists and opens the dashboard.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.SecureStorage
import com.example.data.VibraApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun VibrationViewModel.loginInBackground(email: String, pass: String) {
    // The request runs on the caller's thread; only the state updates are posted to
    // Dispatchers.Main.
    val result = VibraApiClient.login(email, pass)
    viewModelScope.launch(Dispatchers.Main) {
        _isLoggingIn.value = false
        if (result.success && result.organization != null) {
            SecureStorage.saveLogin(getApplication(), email, pass, result.organization)

            // The match ignores case, so "Enterprise" becomes "CORPORATIVO"; a null or unknown
            // value becomes "FREE".
            val parsedTier = when (result.licensa?.lowercase()) {
                "prata" -> "PRATA"
                "ouro" -> "OURO"
                "corporativo", "enterprise" -> "CORPORATIVO"
                else -> "FREE"
            }
            updateSubscriptionTier(parsedTier, false)

            // Falls back to per-tier defaults when the server omits the equipment count or limit
            val equipamentos = result.equipamentosCadastrados ?: when (parsedTier) {
                "PRATA" -> 12
                "OURO" -> 20
                "CORPORATIVO" -> 105
                else -> 5
            }
            // Example: "OURO" with both server fields null gives 20 registered and a limit of 100.
            val limite = result.limiteEquipamentos ?: when (parsedTier) {
                "PRATA" -> 20
                "OURO" -> 100
                "CORPORATIVO" -> 9999
                else -> 5
            }
            updateEquipamentosCadastrados(equipamentos)
            updateLimiteEquipamentos(limite)

            // A null list leaves the list already held in state and storage unchanged.
            if (result.maquinas != null) {
                SecureStorage.saveOrgMachines(getApplication(), result.maquinas)
                _orgMachines.value = result.maquinas
            }
            if (result.componentes != null) {
                SecureStorage.saveOrgComponents(getApplication(), result.componentes)
                _orgComponents.value = result.componentes
            }

            _isLoggedIn.value = true
            _activeScreen.value = ScreenState.DASHBOARD
        } else {
            // On failure no credentials are saved, and the logged-in flag and screen stay as they
            // were.
            _loginError.value = result.errorMessage ?: "Erro desconhecido ao logar."
        }
    }
}
