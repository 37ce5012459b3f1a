/*
 * Applies the server's upload reply to the view model's observable state and to SecureStorage. On
 * success it publishes the per-axis peak and limit comparison and refreshes the stored asset count
 * and limit. It then launches the local session insert on an IO coroutine and calls onSuccess
 * without waiting for that insert. On failure it either logs out on a 401, stores the normalized
 * plan, count and limit when the limit is reached, or shows the server's message.
 * uploadSessionData calls it on the main dispatcher.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.SecureStorage
import com.example.data.VibraApiClient
import com.example.data.VibrationSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun VibrationViewModel.applyUploadResult(
    result: VibraApiClient.UploadResult,
    onSuccess: () -> Unit,
    session: VibrationSession,
    machine: String,
    component: String,
    observations: String
) {
    // The uploading flag is cleared before any branch, so every outcome ends the in-progress
    // state.
    _isUploading.value = false
    if (result.success) {
        _uploadStatus.value = "Dados de vibração enviados com sucesso!"
        _uploadComparison.value = UploadComparisonState(
            result.picosX, result.picosY, result.picosZ,
            result.limMonX, result.limAleX, result.limMonY, result.limAleY, result.limMonZ, result.limAleZ,
            result.medExistX, result.medExistY, result.medExistZ, result.medExistData
        )

        // A count of zero or less leaves the stored and published value unchanged.
        if (result.activeAssets > 0) {
            SecureStorage.saveEquipamentosCadastrados(getApplication(), result.activeAssets)
            _equipamentosCadastrados.value = result.activeAssets
        }
        if (result.limit > 0) {
            SecureStorage.saveLimiteEquipamentos(getApplication(), result.limit)
            _limiteEquipamentos.value = result.limit
        }

        // Insere no banco local apenas após o sucesso do upload na API!
        viewModelScope.launch(Dispatchers.IO) {
            insertSessionAndPublish(session, machine, component, observations)
        }

        // This runs before the launched insert has finished, because that coroutine is not
        // awaited.
        onSuccess()
    } else {
        if (result.code == 401) {
            _uploadError.value = "Não autorizado (401). Efetuando logout automático."
            logout()
        } else if (result.isLimitReached) {
            // Normaliza o nome do plano devolvido pelo servidor
            val rawPlan = result.plan.uppercase()
            // The checks run in order, so the first match wins. For example, "plano prata" becomes
            // "PLANO PRATA" and resolves to "PRATA", and "BRONZE" folds into "FREE". An unmatched
            // non-blank name such as "ENTERPRISE" is kept as is, and a blank one falls back to
            // "FREE".
            val resolvedPlan = when {
                rawPlan.contains("FREE") || rawPlan.contains("BRONZE") -> "FREE"
                rawPlan.contains("PRATA") -> "PRATA"
                rawPlan.contains("OURO") -> "OURO"
                rawPlan.contains("CORPORATIVO") || rawPlan.contains("CORP") -> "CORPORATIVO"
                rawPlan.isNotBlank() -> rawPlan
                else -> "FREE"
            }
            SecureStorage.saveSubscriptionTier(getApplication(), resolvedPlan)
            _subscriptionTier.value = resolvedPlan
            // Unlike the success branch, the count and limit are saved here even when they are
            // zero.
            SecureStorage.saveEquipamentosCadastrados(getApplication(), result.activeAssets)
            _equipamentosCadastrados.value = result.activeAssets
            SecureStorage.saveLimiteEquipamentos(getApplication(), result.limit)
            _limiteEquipamentos.value = result.limit
            // A fixed marker is stored instead of readable text, which sets this case apart from
            // the server message used below.
            _uploadError.value = "limite_atingido"
        } else {
            // A default text is used when the server sends no message.
            _uploadError.value = result.message ?: "Falha ao enviar dados."
        }
    }
}
