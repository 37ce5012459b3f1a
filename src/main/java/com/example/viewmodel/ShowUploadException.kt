/*
 * Ends the upload and shows the exception's message, which may print as "null".
 */
package com.example.viewmodel

internal fun VibrationViewModel.showUploadException(e: Exception) {
    _isUploading.value = false
    _uploadError.value = "Salva localmente. Ocorreu um erro ao enviar para a plataforma: ${e.message}"
}
