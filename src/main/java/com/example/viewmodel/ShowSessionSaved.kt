/*
 * Selects the locally saved session and shows a status saying that the upload has started.
 */
package com.example.viewmodel

import com.example.data.VibrationSession

internal fun VibrationViewModel.showSessionSaved(session: VibrationSession) {
    _selectedSession.value = session
    _uploadStatus.value = "Salva localmente com sucesso! Enviando para a plataforma..."
}
