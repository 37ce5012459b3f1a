/*
 * Publishes the given session as the selected one and changes no other state.
 */
package com.example.viewmodel

import com.example.data.VibrationSession

suspend fun VibrationViewModel.selectUploadedSession(finalSession: VibrationSession) {
    _selectedSession.value = finalSession
}
