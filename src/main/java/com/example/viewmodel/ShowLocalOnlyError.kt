/*
 * Ends the upload and reports that there was no sample data to send.
 */
package com.example.viewmodel

internal fun VibrationViewModel.showLocalOnlyError() {
    _isUploading.value = false
    _uploadError.value =
        "Salva apenas localmente. Sem dados de amostra para enviar à plataforma."
}
