/*
 * Sends a registration request to the API client. It then passes the result, along with the email
 * and password, to handleRegisterResult on the main dispatcher.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope

import com.example.data.VibraApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun VibrationViewModel.registerAccount(
    sanitizedNome: String,
    sanitizedEmail: String,
    senha: String,
    aceiteTermos: Boolean
) {
    // Perform actual API network registration
    val result = VibraApiClient.register(sanitizedNome, sanitizedEmail, senha, aceiteTermos)
    // The register call itself runs on the caller's thread, and only the handling of its result is
    // posted to Main.
    viewModelScope.launch(Dispatchers.Main) {
        handleRegisterResult(result, sanitizedEmail, senha)
    }
}
