/*
 * Holds nullable X, Y and Z axis values in one immutable data class.
 */
package com.example.viewmodel

/**
 * Every field defaults to null, so a no-argument call gives an empty state; medExistData alone is
 * a String.
 */
data class UploadComparisonState(
    val picosX: Double? = null, val picosY: Double? = null, val picosZ: Double? = null,
    val limMonX: Double? = null, val limAleX: Double? = null,
    val limMonY: Double? = null, val limAleY: Double? = null,
    val limMonZ: Double? = null, val limAleZ: Double? = null,
    val medExistX: Double? = null, val medExistY: Double? = null, val medExistZ: Double? = null,
    val medExistData: String? = null
)
