/*
 * Enumerates eight screen states, SPLASH through PLANS, as enum constants.
 */
package com.example.viewmodel

enum class ScreenState {
    SPLASH, LOGIN, REGISTER, DASHBOARD, HISTORY, FFT_ANALYSIS, HISTORY_DETAILS, PLANS
}
