/*
 * Turns a uniformly resampled accelerometer recording into per-axis spectra and publishes them,
 * with a newly built session record, to the view model's state. Samples are split into X, Y and Z
 * arrays. Each array goes through FftHelper.computeFft at the given rate, and each spectrum's
 * dominant peak is found. The spectra are then written as semicolon-separated text on the session.
 * The calculating flag is cleared last, then the screen switches to FFT analysis.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.AccelSample
import com.example.data.VibrationSession
import com.example.utils.FftHelper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun VibrationViewModel.saveCurrentSession(
    uniformSamples: ArrayList<AccelSample>,
    rate: Double,
    sessionName: String,
    duration: Double,
    count: Int,
    rawDataText: String,
) {
    // Each axis gets its own array of length n, with index i holding sample i, because computeFft
    // takes one axis at a time.
    val n = uniformSamples.size
    val xArr = FloatArray(n)
    val yArr = FloatArray(n)
    val zArr = FloatArray(n)
    for (i in 0 until n) {
        val s = uniformSamples[i]
        xArr[i] = s.x
        yArr[i] = s.y
        zArr[i] = s.z
    }

    // Calculate FFT
    val resX = FftHelper.computeFft(xArr, rate)
    // Only the X result's frequency axis is kept, and the Y and Z amplitudes are paired with it by
    // index.
    val freqs = resX.first
    val amplX = resX.second
    val resY = FftHelper.computeFft(yArr, rate)
    val amplY = resY.second
    val resZ = FftHelper.computeFft(zArr, rate)
    val amplZ = resZ.second

    // Calculate key peaks
    val domX = findDominantPeak(freqs, amplX)
    val domY = findDominantPeak(freqs, amplY)
    val domZ = findDominantPeak(freqs, amplZ)

    // Format FFT text data
    val fftSb = StringBuilder()
    fftSb.append("Frequência(Hz);Amplitude_X;Amplitude_Y;Amplitude_Z\n")
    for (i in freqs.indices) {
        // Locale.US forces a '.' decimal separator on any device, so ';' stays the only delimiter;
        // 12.5 Hz is written as 12.500.
        fftSb.append(String.format(Locale.US, "%.3f;%.5f;%.5f;%.5f\n", freqs[i], amplX[i], amplY[i], amplZ[i]))
    }
    val fftExportText = fftSb.toString()

    val sessionCreated = VibrationSession(
        id = 0L,
        name = sessionName,
        timestamp = System.currentTimeMillis(),
        samplingRate = rate,
        durationSeconds = duration,
        sampleCount = count,
        rawDataText = rawDataText,
        fftDataText = fftExportText,
    )

    _selectedSession.value = sessionCreated
    // The caller's list is copied, so later changes to it do not reach the published state.
    _selectedSessionSamples.value = ArrayList(uniformSamples)
    _fftFrequencies.value = freqs
    _fftAmplX.value = amplX
    _fftAmplY.value = amplY
    _fftAmplZ.value = amplZ
    _dominantPeakFreqX.value = domX.first
    _dominantPeakAmpX.value = domX.second
    _dominantPeakFreqY.value = domY.first
    _dominantPeakAmpY.value = domY.second
    _dominantPeakFreqZ.value = domZ.first
    _dominantPeakAmpZ.value = domZ.second

    // The flag is cleared only after every result is published, and the screen switch is launched
    // separately on the main dispatcher.
    _isCalculatingFft.value = false
    viewModelScope.launch(Dispatchers.Main) {
        _activeScreen.value = ScreenState.FFT_ANALYSIS
    }
}
