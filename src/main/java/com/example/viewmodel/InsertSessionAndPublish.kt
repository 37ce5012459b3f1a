package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.VibrationSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun VibrationViewModel.insertSessionAndPublish(
    session: VibrationSession,
    machine: String,
    component: String,
    observations: String
) {
    // The name joins machine and component with a hyphen, e.g. "M1" and "C2" give "M1-C2".
    val syncedSession = session.copy(
        name = "$machine-$component",
        isUploaded = true,
        observations = observations
    )
    val rowId = repository.insertSession(syncedSession)
    // Carries the new row id so the published session matches the stored row.
    val insertedSession = syncedSession.copy(id = rowId)
    viewModelScope.launch(Dispatchers.Main) {
        selectUploadedSession(insertedSession)
    }
}
