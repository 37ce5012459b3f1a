/*
 * Applies the result of a platform upload of a saved session to the view model's observable state
 * and stored settings. Exactly one of four branches runs: success, HTTP 401, plan limit reached,
 * or any other failure. On success it keeps the peak comparison, updates asset counts, re-saves
 * the session as uploaded in the background and then calls onSuccess. Failures only set error
 * state, and a 401 also logs out.
 */
package com.example.viewmodel

import com.example.data.SecureStorage
import com.example.data.VibraApiClient
import com.example.data.VibrationSession

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun VibrationViewModel.handleUploadResult(
    result: VibraApiClient.UploadResult,
    onSuccess: () -> Unit,
    finalSession: VibrationSession
) {
    // Cleared before branching so that every outcome ends the uploading indicator.
    _isUploading.value = false
    if (result.success) {
        // Keep the peak comparison returned by the platform
        _uploadStatus.value = "Medição registrada! Salva localmente e enviada com sucesso!"
        _uploadComparison.value = UploadComparisonState(
            picosX = result.picosX,
            picosY = result.picosY,
            picosZ = result.picosZ,
            limMonX = result.limMonX,
            limAleX = result.limAleX,
            limMonY = result.limMonY,
            limAleY = result.limAleY,
            limMonZ = result.limMonZ,
            limAleZ = result.limAleZ,
            medExistX = result.medExistX,
            medExistY = result.medExistY,
            medExistZ = result.medExistZ,
            medExistData = result.medExistData
        )
        // Update active subscription values if returned by server
        if (result.activeAssets > 0) {
            // Stored only when positive, so a zero or missing count keeps the previously saved
            // value.
            SecureStorage.saveEquipamentosCadastrados(getApplication(), result.activeAssets)
            _equipamentosCadastrados.value = result.activeAssets
        }
        if (result.limit > 0) {
            // The limit follows the same rule: values of zero or below leave the saved limit
            // unchanged.
            SecureStorage.saveLimiteEquipamentos(getApplication(), result.limit)
            _limiteEquipamentos.value = result.limit
        }

        // Mark the session as uploaded in the local store
        viewModelScope.launch(Dispatchers.IO) {
            // Copies every other field from finalSession unchanged and sets only the uploaded flag
            // before writing it back through the repository.
            val updatedWithUploaded = finalSession.copy(isUploaded = true)
            repository.insertSession(updatedWithUploaded)
            
            // Show the updated session as the selected one
            viewModelScope.launch(Dispatchers.Main) {
                // Assigned in a Main coroutine launched from the IO one, so the selected session
                // changes only after the repository write.
                _selectedSession.value = updatedWithUploaded
            }
        }
        // Runs at once, without waiting for the IO coroutine above, so the callback cannot assume
        // the stored session is already marked uploaded.
        onSuccess()
    } else if (result.code == 401) {
        _uploadError.value = "Salva apenas localmente. Não autorizado na plataforma (401). Efetuando logout automático."
        logout()
    } else if (result.isLimitReached) {
        // Parse and normalize tier names directly from server response!
        val serverPlan = result.plan.uppercase()
        val correctPlan = when {
            // Checks run in order, so "FREE", "BRONZE" or blank map to "FREE". For example, "plano
            // prata" becomes "PLANO PRATA" and maps to "PRATA", while an unmatched "PLATINA" stays
            // uppercased as is.
            serverPlan.contains("FREE") || serverPlan.contains("BRONZE") || serverPlan.isBlank() -> "FREE"
            serverPlan.contains("PRATA") -> "PRATA"
            serverPlan.contains("OURO") -> "OURO"
            serverPlan.contains("CORPORATIVO") || serverPlan.contains("CORP") -> "CORPORATIVO"
            else -> serverPlan
        }

        SecureStorage.saveSubscriptionTier(getApplication(), correctPlan)
        _subscriptionTier.value = correctPlan
        
        // Even if limit is reached, store the total sensors/limit returned by server
        SecureStorage.saveEquipamentosCadastrados(getApplication(), result.activeAssets)
        _equipamentosCadastrados.value = result.activeAssets
        SecureStorage.saveLimiteEquipamentos(getApplication(), result.limit)
        _limiteEquipamentos.value = result.limit
        
        // Marker value for the limit-reached case
        _uploadError.value = "limite_atingido"
    } else {
        // A null server message falls back to "Falha ao enviar.".
        _uploadError.value = "Salva apenas localmente. Plataforma: ${result.message ?: "Falha ao enviar."}"
    }
}
