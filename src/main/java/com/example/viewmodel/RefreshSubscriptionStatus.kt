/*
 * Repeats the login call to refresh subscription data without changing login state or screens. On
 * success it re-derives the tier, equipment count and limit, and re-caches the machine and
 * component lists on the main dispatcher. A failed reply changes nothing.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.SecureStorage
import com.example.data.VibraApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun VibrationViewModel.refreshSubscriptionStatusInBackground(email: String, pass: String) {
    // The API call and the success check both run on the caller's thread, so no coroutine is
    // launched on failure.
    val result = VibraApiClient.login(email, pass)
    if (result.success && result.organization != null) {
        viewModelScope.launch(Dispatchers.Main) {
            val parsedTier = when (result.licensa?.lowercase()) {
                "prata" -> "PRATA"
                "ouro" -> "OURO"
                "corporativo", "enterprise" -> "CORPORATIVO"
                else -> "FREE"
            }
            updateSubscriptionTier(parsedTier, false)

            // Falls back to per-tier defaults when the server omits the equipment count or limit
            val equipamentos = result.equipamentosCadastrados ?: when (parsedTier) {
                "PRATA" -> 17
                "OURO" -> 20
                "CORPORATIVO" -> 105
                else -> 2
            }
            // Example: the FREE tier with no server limit gives 3 here; any non-null server value
            // is used as is.
            val limite = result.limiteEquipamentos ?: when (parsedTier) {
                "PRATA" -> 20
                "OURO" -> 100
                "CORPORATIVO" -> 9999
                else -> 3
            }
            updateEquipamentosCadastrados(equipamentos)
            updateLimiteEquipamentos(limite)

            // A null list keeps the cached list and the state value as they were.
            if (result.maquinas != null) {
                SecureStorage.saveOrgMachines(getApplication(), result.maquinas)
                _orgMachines.value = result.maquinas
            }
            if (result.componentes != null) {
                SecureStorage.saveOrgComponents(getApplication(), result.componentes)
                _orgComponents.value = result.componentes
            }
        }
    }
}
