/*
 * Ends the upload and reports a connection failure while the session stays saved locally.
 */
package com.example.viewmodel

internal fun VibrationViewModel.showConnectionError() {
    _isUploading.value = false
    _uploadError.value = "Salva localmente. Erro de conexão com a internet. Verifique sua rede e tente reenviar mais tarde."
}
