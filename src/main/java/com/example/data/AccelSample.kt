/*
 * Holds one timestamped three-axis acceleration reading and converts it to and from a
 * semicolon-separated line. Locale.US keeps a decimal point, so toString output parses back
 * through fromCsvLine.
 */
package com.example.data

import java.util.Locale

data class AccelSample(
    val t: Float,
    val x: Float,
    val y: Float,
    val z: Float
) {
    override fun toString(): String {
        return String.format(Locale.US, "%.3f;%.4f;%.4f;%.4f", t, x, y, z)
    }

    companion object {
        /**
         * Fields after the fourth are ignored. Fewer than four fields, or any field toFloat
         * rejects, gives null instead of throwing.
         */
        fun fromCsvLine(line: String): AccelSample? {
            return try {
                val parts = line.trim().split(";")
                if (parts.size < 4) return null
                AccelSample(
                    t = parts[0].toFloat(),
                    x = parts[1].toFloat(),
                    y = parts[2].toFloat(),
                    z = parts[3].toFloat()
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
