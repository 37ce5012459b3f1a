/*
 * Publishes the given session as selected and sets a local-save success message as the upload
 * status.
 */
package com.example.viewmodel

import com.example.data.VibrationSession

suspend fun VibrationViewModel.updateSessionNameLocal(finalSession: VibrationSession) {
    _selectedSession.value = finalSession
    _uploadStatus.value = "Leitura salva localmente com sucesso!"
}
