/*
 * Defines three recording states as enum constants: IDLE, RECORDING, PAUSED.
 */
package com.example.viewmodel

enum class RecordingState {
    IDLE, RECORDING, PAUSED
}
