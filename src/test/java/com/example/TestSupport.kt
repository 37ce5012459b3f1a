package com.example

import com.example.data.VibrationDatabase

/** Robolectric keeps the app's statics between tests: each test opens its own database. */
fun resetDatabaseSingleton() {
    val field = VibrationDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as VibrationDatabase?)?.close()
    field.set(null, null)
}
