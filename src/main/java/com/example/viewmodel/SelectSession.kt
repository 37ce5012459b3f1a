/*
 * Reopens a stored session by parsing its raw CSV text back into samples. It then recomputes the
 * three axis spectra and their dominant peaks and publishes them to the view model's state. If the
 * stored session has no FFT text, that text is rebuilt in the same semicolon format. The updated
 * copy is then saved through the repository on the IO dispatcher and made the selected session. It
 * ends by clearing the calculating flag and switching to the FFT analysis screen.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.AccelSample
import com.example.data.VibrationSession
import com.example.utils.FftHelper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun VibrationViewModel.selectSession(session: VibrationSession) {
    // Parse samples from the raw CSV text, skipping the header line
    val parsedSamples = ArrayList<AccelSample>()
    val lines = session.rawDataText.split("\n")
    // The loop starts at 1 to skip the header. Blank lines and lines that fromCsvLine rejects with
    // null are dropped, so a header plus two data lines and a trailing newline gives two samples.
    for (i in 1 until lines.size) {
        if (lines[i].isNotBlank()) {
            val s = AccelSample.fromCsvLine(lines[i])
            if (s != null) {
                parsedSamples.add(s)
            }
        }
    }
    _selectedSessionSamples.value = parsedSamples

    // Recompute FFT and dominant peaks from the parsed samples
    if (parsedSamples.isNotEmpty()) {
        val n = parsedSamples.size
        val xArr = FloatArray(n)
        val yArr = FloatArray(n)
        val zArr = FloatArray(n)
        for (i in 0 until n) {
            val s = parsedSamples[i]
            xArr[i] = s.x
            yArr[i] = s.y
            zArr[i] = s.z
        }

        // The rate stored with the session, not a new one, scales the frequency axis.
        val rate = session.samplingRate
        // Compute FFT locally
        val resX = FftHelper.computeFft(xArr, rate)
        val freqs = resX.first
        val amplX = resX.second
        val resY = FftHelper.computeFft(yArr, rate)
        val amplY = resY.second
        val resZ = FftHelper.computeFft(zArr, rate)
        val amplZ = resZ.second

        val domX = findDominantPeak(freqs, amplX)
        val domY = findDominantPeak(freqs, amplY)
        val domZ = findDominantPeak(freqs, amplZ)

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

        // Store the FFT export text if the session lacks it
        if (session.fftDataText == null) {
            val fftSb = StringBuilder()
            fftSb.append("Frequência(Hz);Amplitude_X;Amplitude_Y;Amplitude_Z\n")
            for (i in freqs.indices) {
                fftSb.append(String.format(Locale.US, "%.3f;%.5f;%.5f;%.5f\n", freqs[i], amplX[i], amplY[i], amplZ[i]))
            }
            val updatedSession = session.copy(fftDataText = fftSb.toString())
            // The insert is launched and not awaited, so the state updates that follow do not wait
            // for the save.
            viewModelScope.launch(Dispatchers.IO) {
                repository.insertSession(updatedSession)
            }
            // _selectedSession is assigned only in this branch; otherwise it keeps its current
            // value.
            _selectedSession.value = updatedSession
        }
    }

    _isCalculatingFft.value = false
    viewModelScope.launch(Dispatchers.Main) {
        _activeScreen.value = ScreenState.FFT_ANALYSIS
    }
}
