/*
 * Defines three acquisition modes as enum constants: FREE, TIME, SAMPLE_COUNT.
 */
package com.example.viewmodel

enum class AcquisitionMode {
    FREE, TIME, SAMPLE_COUNT
}
