/*
 * Handles a registration reply. On success it shows a message for 1.5 seconds, clears it, then
 * logs in with the same credentials; on failure it sets a register error.
 */
package com.example.viewmodel

import com.example.data.VibraApiClient
import kotlinx.coroutines.delay

suspend fun VibrationViewModel.handleRegisterResult(
    result: VibraApiClient.RegisterResult,
    sanitizedEmail: String,
    pass: String
) {
    _isRegistering.value = false
    if (result.success) {
        val msg = (result.message ?: "Cadastro efetuado com sucesso!") + " Efetuando login automático..."
        _registerSuccess.value = msg
        delay(1500)
        _registerSuccess.value = null
        login(sanitizedEmail, pass)
    } else {
        _registerError.value = result.message ?: "Falha ao cadastrar usuário."
    }
}
