/*
 * Sends one vibration session to the API, either as spectrum points or as raw time samples, then
 * passes the reply to applyUploadResult on the main dispatcher. The session timestamp becomes a
 * date string, and one global RMS value is combined from three per-axis values. In the processed
 * mode, the view model's current FFT arrays are sent when present. Otherwise each axis of samples
 * is transformed at the session's sampling rate. The same machine, component and observations go
 * both to the API and to the result handler.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.AccelSample
import com.example.data.VibraApiClient
import com.example.data.VibrationSession
import com.example.utils.FftHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.sqrt

internal suspend fun VibrationViewModel.uploadSessionData(
    session: VibrationSession,
    useProcessedFft: Boolean,
    samples: List<AccelSample>,
    email: String,
    password: String,
    org: String,
    machine: String,
    component: String,
    observations: String,
    onSuccess: () -> Unit
) {
    // SimpleDateFormat formats in the device's default time zone, and the US locale keeps the
    // digits and separators fixed.
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val dateStr = sdf.format(Date(session.timestamp))

    // These per-axis values come from calculateSelectedSessionRmsList and are not computed from
    // the samples argument.
    val rmsValues = calculateSelectedSessionRmsList()
    // This is the vector magnitude of the three axes. For example, RMS values of 3, 4 and 0 give
    // sqrt(9 + 16 + 0) = 5.
    val rmsGlobal = sqrt(
        ((rmsValues.first * rmsValues.first) +
        (rmsValues.second * rmsValues.second) +
        (rmsValues.third * rmsValues.third)).toDouble()
    )

    val result = if (useProcessedFft) {
        val freqs = _fftFrequencies.value
        val amplX = _fftAmplX.value
        val amplY = _fftAmplY.value
        val amplZ = _fftAmplZ.value
        
        // Only the frequencies and the X amplitudes are checked, and the Y and Z arrays are sent
        // as they are.
        if (freqs.isNotEmpty() && amplX.isNotEmpty()) {
            VibraApiClient.uploadProcessedFftPoints(
                email = email,
                password = password,
                organization = org,
                machine = machine,
                component = component,
                dateTimeStr = dateStr,
                frequencies = freqs,
                xAmps = amplX,
                yAmps = amplY,
                zAmps = amplZ,
                observations = observations,
                rmsGlobal = rmsGlobal
            )
        } else {
            // When no spectrum is held, one is computed here from the raw samples, one array per
            // axis.
            val rawX = FloatArray(samples.size) { samples[it].x }
            val rawY = FloatArray(samples.size) { samples[it].y }
            val rawZ = FloatArray(samples.size) { samples[it].z }
            // The first element of each pair is used as frequencies and the second as amplitudes.
            // Only resX supplies the frequency axis, shared by all three axes because they have
            // the same length and rate.
            val resX = FftHelper.computeFft(rawX, session.samplingRate)
            val resY = FftHelper.computeFft(rawY, session.samplingRate)
            val resZ = FftHelper.computeFft(rawZ, session.samplingRate)
            VibraApiClient.uploadProcessedFftPoints(
                email = email,
                password = password,
                organization = org,
                machine = machine,
                component = component,
                dateTimeStr = dateStr,
                frequencies = resX.first,
                xAmps = resX.second,
                yAmps = resY.second,
                zAmps = resZ.second,
                observations = observations,
                rmsGlobal = rmsGlobal
            )
        }
    } else {
        // The raw path sends time-domain values with the sampling rate instead of a spectrum.
        val listX = samples.map { it.x }
        val listY = samples.map { it.y }
        val listZ = samples.map { it.z }
        VibraApiClient.uploadRawSamples(
            email = email,
            password = password,
            organization = org,
            machine = machine,
            component = component,
            dateTimeStr = dateStr,
            samplingRate = session.samplingRate,
            xSamples = listX,
            ySamples = listY,
            zSamples = listZ,
            observations = observations,
            rmsGlobal = rmsGlobal
        )
    }
    
    // The launch returns at once, so this function finishes before the result has been applied.
    viewModelScope.launch(Dispatchers.Main) {
        applyUploadResult(result, onSuccess, session, machine, component, observations)
    }
}
