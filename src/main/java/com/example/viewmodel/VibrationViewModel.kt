/*
 * Runs an accelerometer vibration recorder together with the app's screen navigation, login and
 * registration state, subscription quotas, update checks and session sharing, all exposed to the
 * UI as StateFlows. Sensor events arrive through onSensorChanged, which publishes throttled live
 * averages, a rolling waveform and a saturation flag, and appends decimated samples while
 * recording is active. Stopping a recording resamples the captured data onto a uniform time grid,
 * builds a text export and hands it off for background storage and FFT analysis while the screen
 * moves to FFT_ANALYSIS. Saved sessions can then be renamed as machine-component, uploaded as raw
 * samples or FFT points, or shared as text files. Most network and storage work runs in
 * viewModelScope coroutines on Dispatchers.IO, and their results are posted back on
 * Dispatchers.Main.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AccelSample
import com.example.data.SecureStorage
import com.example.data.VibraApiClient
import com.example.data.VibrationDatabase
import com.example.data.VibrationRepository
import com.example.data.VibrationSession
import com.example.utils.FftHelper
import com.example.utils.SecurityUtils
import com.example.viewmodel.selectSession as loadSelectedSession
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Registers itself as the accelerometer listener in init and unregisters in onCleared, so sensor
 * events flow for the whole ViewModel lifetime whether or not a recording is active. Recording
 * timing state is held in plain var fields that onSensorChanged, pauseRecording and startRecording
 * all read and reset, so those methods depend on each other's resets.
 */
class VibrationViewModel(application: Application) : AndroidViewModel(application), SensorEventListener {

    private val database = VibrationDatabase.getDatabase(application)
    internal val repository = VibrationRepository(database.vibrationSessionDao())
    /**
     * Set only inside setScreen, to the screen being left; navigateBack reads it to decide where
     * FFT_ANALYSIS and PLANS return to.
     */
    private var _previousScreen: ScreenState? = null

    // Screen Management
    internal val _activeScreen = MutableStateFlow(ScreenState.SPLASH)
    val activeScreen: StateFlow<ScreenState> = _activeScreen
    
    // Autocomplete saved history lists
    private val _savedMachines = MutableStateFlow(SecureStorage.getMachines(application))
    val savedMachines: StateFlow<Set<String>> = _savedMachines
    private val _savedComponents = MutableStateFlow(SecureStorage.getComponents(application))
    val savedComponents: StateFlow<Set<String>> = _savedComponents
    
    internal val _orgMachines = MutableStateFlow(SecureStorage.getOrgMachines(application))
    val orgMachines: StateFlow<List<String>> = _orgMachines
    
    internal val _orgComponents = MutableStateFlow(SecureStorage.getOrgComponents(application))
    val orgComponents: StateFlow<List<String>> = _orgComponents

    /**
     * Merges the organization list with the user's own saved set, drops duplicates and sorts
     * alphabetically; for example org [B, A] and saved {A, C} give [A, B, C].
     * WhileSubscribed(5000L) keeps the upstream active for five seconds after the last collector
     * leaves, and emptyList is shown until the first combined value arrives.
     */
    val autocompleteMachines = combine(orgMachines, savedMachines) { orgList: List<String>, userList: Set<String> ->
        (orgList + userList).distinct().sortedBy { it }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    /**
     * Same merge, dedupe and sort as autocompleteMachines, applied to component names.
     */
    val autocompleteComponents = combine(orgComponents, savedComponents) { orgList: List<String>, userList: Set<String> ->
        (orgList + userList).distinct().sortedBy { it }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())
    
    // Theme dark mode settings
    private val _darkMode = MutableStateFlow(SecureStorage.getDarkMode(application))
    val darkMode: StateFlow<Boolean> = _darkMode

    // Hybrid updater state
    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog

    private val _latestVersionName = MutableStateFlow("")
    val latestVersionName: StateFlow<String> = _latestVersionName

    private val _isCheckingForUpdates = MutableStateFlow<Boolean>(false)
    val isCheckingForUpdates: StateFlow<Boolean> = _isCheckingForUpdates

    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
    }

    /**
     * Forces the update dialog open with a fixed version label without any network check.
     */
    fun simulateUpdatePopup() {
        _latestVersionName.value = "8.0 (Demonstração)"
        _showUpdateDialog.value = true
    }

    /**
     * Reads the installed version, then asks the remote version file and, only if that reports
     * nothing newer, the Play Store page. A newer version opens the dialog; otherwise a manual
     * check shows an up-to-date toast and an automatic check stays silent. isManualCheck only
     * affects that final toast.
     */
    fun checkForUpdates(isManualCheck: Boolean = false) {
        // Returns early while a check is running; the flag is set inside the coroutine and cleared
        // in the finally block, so a check that fails still re-enables later checks.
        if (_isCheckingForUpdates.value) return
        viewModelScope.launch(Dispatchers.IO) {
            _isCheckingForUpdates.value = true
            try {
                val context = getApplication<Application>().applicationContext
                // These fallback values are used when package info cannot be read; the empty catch
                // leaves them in place.
                var currentVersionCode: Long = 7L
                var currentVersionName: String = "7.0"
                try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    if (packageInfo != null) {
                        // longVersionCode exists only from API level P, so older devices use the
                        // int versionCode widened to Long.
                        currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            packageInfo.versionCode.toLong()
                        }
                        currentVersionName = packageInfo.versionName ?: "7.0"
                    }
                } catch (e: Exception) {
                    // fallback
                }

                Log.d("VibrationViewModel", "checkForUpdates: currentCode=$currentVersionCode currentName=$currentVersionName")

                var hasUpdate = false
                var newVersionName = ""

                // Both requests share this client, and each is capped at five seconds to connect
                // and five to read, so the whole check cannot hang indefinitely.
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()

                // 1. Check version from the remote update file
                try {
                    val remoteUrl = VibraApiClient.serverUrl("https://updates.example/app_version.txt")
                    val request = Request.Builder().url(remoteUrl).build()
                    // use closes the response body whether or not parsing succeeds; a non-2xx
                    // response or an empty body leaves hasUpdate false.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body?.string()?.trim() ?: ""
                            if (body.isNotEmpty()) {
                                val remoteDouble = body.toDoubleOrNull()
                                // A numeric remote text is compared part by part against versionName,
                                // or against versionCode when versionName is not numeric. Example:
                                // body "7.10" against "7.9" reports "7.10".
                                val currentText = if (currentVersionName.toDoubleOrNull() != null) currentVersionName else currentVersionCode.toString()
                                if (remoteDouble != null && compareVersions(body, currentText) > 0) {
                                    hasUpdate = true
                                    newVersionName = body
                                } else {
                                    // Reached when the text is not numeric or the dotted
                                    // comparison found nothing newer; a whole-number text is then
                                    // checked against versionCode and shown with a v prefix. For
                                    // example, body "9" with versionName "9.1" and versionCode 8
                                    // first compares 9 against 9.1, which is not greater, and then
                                    // 9 > 8 reports "v9".
                                    val remoteInt = body.toIntOrNull()
                                    if (remoteInt != null && remoteInt > currentVersionCode) {
                                        hasUpdate = true
                                        newVersionName = "v$body"
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("VibrationViewModel", "Error reading app_version.txt", e)
                }

                // 2. Check version from official Play Store page if available
                if (!hasUpdate) {
                    try {
                        val playUrl = "https://play.google.com/store/apps/details?id=YOUR_APP_ID&hl=en"
                        val playRequest = Request.Builder()
                            .url(playUrl)
                            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                            .build()

                        client.newCall(playRequest).execute().use { response ->
                            if (response.isSuccessful) {
                                val html = response.body?.string() ?: ""
                                // Matches a version of two or three dot-separated digit groups
                                // written between triple brackets and quotes in the page HTML, and
                                // group 1 captures the version without the quotes.
                                val regex = """\[\[\["([0-9]+\.[0-9]+(\.[0-9]+)?)"\]\]\]""".toRegex()
                                val match = regex.find(html)
                                val playVersion = match?.groupValues?.get(1)

                                if (playVersion != null) {
                                    val playDouble = playVersion.replace(".", "").toDoubleOrNull()
                                    val currentDouble = currentVersionName.replace(".", "").toDoubleOrNull()
                                    if (playDouble != null && currentDouble != null && playDouble > currentDouble) {
                                        hasUpdate = true
                                        newVersionName = playVersion
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("VibrationViewModel", "Error fetching Play Store details", e)
                    }
                }

                // These StateFlow writes happen from the IO coroutine; only the toast is moved to
                // Main, because showing it needs the UI thread.
                if (hasUpdate) {
                    _latestVersionName.value = newVersionName
                    _showUpdateDialog.value = true
                } else if (isManualCheck) {
                    viewModelScope.launch(Dispatchers.Main) {
                        showUpToDateToast(context, currentVersionName)
                    }
                }
            } catch (e: Exception) {
                Log.e("VibrationViewModel", "Overall error in update checker", e)
            } finally {
                _isCheckingForUpdates.value = false
            }
        }
    }

    
    // Dotted versions compared part by part as integers, a missing part counting as 0
    private fun compareVersions(a: String, b: String): Int {
        // A part that does not parse as an integer counts as 0, so "1.a" compares like "1.0", and
        // "1.2" equals "1.2.0" because the missing third part is also 0.
        val aParts = a.split('.').map { it.toIntOrNull() ?: 0 }
        val bParts = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(aParts.size, bParts.size)) {
            // The first unequal part decides the result; for example, "7.10" against "7.9" stops
            // at the second part with 10 > 9 and returns a positive value.
            val c = aParts.getOrElse(i) { 0 }.compareTo(bParts.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    // Login
    internal val _isLoggedIn = MutableStateFlow(SecureStorage.isLoggedIn(application))
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    internal val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError

    internal val _isLoggingIn = MutableStateFlow(false)
    val isLoggingIn: StateFlow<Boolean> = _isLoggingIn
    
    // Registration
    internal val _isRegistering = MutableStateFlow(false)
    val isRegistering: StateFlow<Boolean> = _isRegistering
    
    internal val _registerError = MutableStateFlow<String?>(null)
    val registerError: StateFlow<String?> = _registerError
    
    internal val _registerSuccess = MutableStateFlow<String?>(null)
    val registerSuccess: StateFlow<String?> = _registerSuccess

    // Upload
    internal val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading

    internal val _uploadStatus = MutableStateFlow<String?>(null)
    val uploadStatus: StateFlow<String?> = _uploadStatus

    internal val _uploadError = MutableStateFlow<String?>(null)
    val uploadError: StateFlow<String?> = _uploadError

    internal val _uploadComparison = MutableStateFlow<UploadComparisonState?>(null)
    val uploadComparison: StateFlow<UploadComparisonState?> = _uploadComparison

    /**
     * Cleared whenever the screen changes, recording starts or another session is selected, so
     * upload messages never carry over into another context.
     */
    fun clearUploadFlags() {
        _uploadStatus.value = null
        _uploadError.value = null
        _uploadComparison.value = null
    }

    internal val _subscriptionTier = MutableStateFlow<String>(SecureStorage.getSubscriptionTier(application))
    val subscriptionTier: StateFlow<String> = _subscriptionTier

    /**
     * The second argument passed to the storage getter depends on the stored tier: 2 when it is
     * FREE and 17 for any other tier.
     */
    internal val _equipamentosCadastrados = MutableStateFlow<Int>(SecureStorage.getEquipamentosCadastrados(application, if (SecureStorage.getSubscriptionTier(application) == "FREE") 2 else 17))
    val equipamentosCadastrados: StateFlow<Int> = _equipamentosCadastrados

    /**
     * Same pattern as the equipment count: 3 when the stored tier is FREE and 20 otherwise.
     */
    internal val _limiteEquipamentos = MutableStateFlow<Int>(SecureStorage.getLimiteEquipamentos(application, if (SecureStorage.getSubscriptionTier(application) == "FREE") 3 else 20))
    val limiteEquipamentos: StateFlow<Int> = _limiteEquipamentos

    /**
     * Persists the tier and publishes it. With applyDefaults, the equipment count and limit are
     * reset from the tier, compared case-insensitively; for example, "prata" gives 17 and 20, and
     * any unknown tier gives 2 and 3. Passing false keeps the current count and limit.
     */
    fun updateSubscriptionTier(tier: String, applyDefaults: Boolean = true) {
        SecureStorage.saveSubscriptionTier(getApplication(), tier)
        _subscriptionTier.value = tier
        if (applyDefaults) {
            // uppercase makes the match case-insensitive, while the tier is stored and published
            // exactly as it was passed in.
            val (equipamentos, limite) = when (tier.uppercase()) {
                "OURO" -> Pair(20, 100)
                "PRATA" -> Pair(17, 20)
                "CORPORATIVO" -> Pair(105, 9999)
                else -> Pair(2, 3)
            }
            updateEquipamentosCadastrados(equipamentos)
            updateLimiteEquipamentos(limite)
        }
    }

    /**
     * Writes storage first and then the flow, so the persisted value and the UI value stay the
     * same.
     */
    fun updateEquipamentosCadastrados(count: Int) {
        SecureStorage.saveEquipamentosCadastrados(getApplication(), count)
        _equipamentosCadastrados.value = count
    }

    fun updateLimiteEquipamentos(count: Int) {
        SecureStorage.saveLimiteEquipamentos(getApplication(), count)
        _limiteEquipamentos.value = count
    }

    /**
     * Returns without any work when either stored credential is missing, so it is harmless to call
     * while logged out.
     */
    fun refreshSubscriptionStatusSilently() {
        val email = SecureStorage.getEmail(getApplication()) ?: return
        val password = SecureStorage.getPassword(getApplication()) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            refreshSubscriptionStatusInBackground(email, password)
        }
    }


    // Real-time sensor state (UI values update at throttled rates)
    private val _liveX = MutableStateFlow(0f)
    val liveX: StateFlow<Float> = _liveX
    private val _liveY = MutableStateFlow(0f)
    val liveY: StateFlow<Float> = _liveY
    private val _liveZ = MutableStateFlow(0f)
    val liveZ: StateFlow<Float> = _liveZ

    // Sensor Saturation / Clipping Alarm
    private val _sensorSaturated = MutableStateFlow(false)
    val sensorSaturated: StateFlow<Boolean> = _sensorSaturated
    private var saturationJob: Job? = null

    // Accumulator variables for averaging readings between UI updates
    private var liveAccumulatorX = 0f
    private var liveAccumulatorY = 0f
    private var liveAccumulatorZ = 0f
    private var liveAccumulatorCount = 0
    /**
     * Holds the sensor timestamp of the last live publish; 0 means nothing has been published yet,
     * which forces the first event to publish at once.
     */
    private var lastLiveUiUpdateNs = 0L

    // Live scrolling waveform arrays for visuals
    private val maxRollingSize = 1000
    /**
     * Backing buffers that are shifted in place for each event; the UI only ever receives clones
     * of them.
     */
    private val rawRollingX = FloatArray(maxRollingSize)
    private val rawRollingY = FloatArray(maxRollingSize)
    private val rawRollingZ = FloatArray(maxRollingSize)

    private val _rollingX = MutableStateFlow(FloatArray(maxRollingSize))
    val rollingX: StateFlow<FloatArray> = _rollingX
    private val _rollingY = MutableStateFlow(FloatArray(maxRollingSize))
    val rollingY: StateFlow<FloatArray> = _rollingY
    private val _rollingZ = MutableStateFlow(FloatArray(maxRollingSize))
    val rollingZ: StateFlow<FloatArray> = _rollingZ

    // Target parameters
    private val _targetSamplingRate = MutableStateFlow(400)
    val targetSamplingRate: StateFlow<Int> = _targetSamplingRate

    private val _acquisitionMode = MutableStateFlow(AcquisitionMode.SAMPLE_COUNT)
    val acquisitionMode: StateFlow<AcquisitionMode> = _acquisitionMode

    private val _targetDurationSeconds = MutableStateFlow(5)
    val targetDurationSeconds: StateFlow<Int> = _targetDurationSeconds

    private val _targetSampleCount = MutableStateFlow(2048)
    val targetSampleCount: StateFlow<Int> = _targetSampleCount

    // Compatibility warning message
    private val _sensorWarning = MutableStateFlow<String?>(null)
    val sensorWarning: StateFlow<String?> = _sensorWarning

    // Record State
    private val _recordingState = MutableStateFlow(RecordingState.IDLE)
    val recordingState: StateFlow<RecordingState> = _recordingState

    private val _isPreparingRecording = MutableStateFlow(false)
    val isPreparingRecording: StateFlow<Boolean> = _isPreparingRecording

    private val _currentSessionName = MutableStateFlow("")
    val currentSessionName: StateFlow<String> = _currentSessionName

    private val _recordedCount = MutableStateFlow(0)
    val recordedCount: StateFlow<Int> = _recordedCount

    private val _elapsedTime = MutableStateFlow(0.0)
    val elapsedTime: StateFlow<Double> = _elapsedTime

    /**
     * Holds recorded samples for the current session across pauses; it is cleared only when a new,
     * non-resumed recording starts.
     */
    private val activeSamples = mutableListOf<AccelSample>()
    /**
     * Timestamp of the previous sensor event, updated on every event whether or not recording is
     * active; pauseRecording also reads it to close a segment.
     */
    private var lastEventTimestampNs = 0L
    /**
     * Sensor timestamp at the start of the current recording segment; 0 means the next recorded
     * event starts a new segment.
     */
    private var firstRecordingEventTimestampNs = 0L
    /**
     * Total length of all finished segments, so pauses are left out of elapsed time and sample
     * times.
     */
    private var accumulatedRecordingTimeNs = 0L
    /**
     * Timestamp of the last stored sample, used to keep stored samples spaced by at least the
     * target sampling period.
     */
    private var lastSampleSavedTimestampNs = 0L
    private var accumulatedDuration = 0.0

    // Analyzed session view state
    internal val _selectedSession = MutableStateFlow<VibrationSession?>(null)
    val selectedSession: StateFlow<VibrationSession?> = _selectedSession

    internal val _selectedSessionSamples = MutableStateFlow<List<AccelSample>>(emptyList())
    val selectedSessionSamples: StateFlow<List<AccelSample>> = _selectedSessionSamples

    // FFT values for charting
    internal val _fftFrequencies = MutableStateFlow(FloatArray(0))
    val fftFrequencies: StateFlow<FloatArray> = _fftFrequencies

    internal val _fftAmplX = MutableStateFlow(FloatArray(0))
    val fftAmplX: StateFlow<FloatArray> = _fftAmplX

    internal val _fftAmplY = MutableStateFlow(FloatArray(0))
    val fftAmplY: StateFlow<FloatArray> = _fftAmplY

    internal val _fftAmplZ = MutableStateFlow(FloatArray(0))
    val fftAmplZ: StateFlow<FloatArray> = _fftAmplZ

    internal val _dominantPeakFreqX = MutableStateFlow(0f)
    val dominantPeakFreqX: StateFlow<Float> = _dominantPeakFreqX

    internal val _dominantPeakFreqY = MutableStateFlow(0f)
    val dominantPeakFreqY: StateFlow<Float> = _dominantPeakFreqY

    internal val _dominantPeakFreqZ = MutableStateFlow(0f)
    val dominantPeakFreqZ: StateFlow<Float> = _dominantPeakFreqZ

    internal val _dominantPeakAmpX = MutableStateFlow(0f)
    val dominantPeakAmpX: StateFlow<Float> = _dominantPeakAmpX

    internal val _dominantPeakAmpY = MutableStateFlow(0f)
    val dominantPeakAmpY: StateFlow<Float> = _dominantPeakAmpY

    internal val _dominantPeakAmpZ = MutableStateFlow(0f)
    val dominantPeakAmpZ: StateFlow<Float> = _dominantPeakAmpZ

    internal val _isCalculatingFft = MutableStateFlow(false)
    val isCalculatingFft: StateFlow<Boolean> = _isCalculatingFft

    // Database access flow
    val sessions: StateFlow<List<VibrationSession>> = repository.allSessions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Sensor Manager
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null

    /**
     * Picks the default accelerometer and registers at the fastest rate, retrying at the normal
     * rate if that throws. A missing sensor service or accelerometer leaves both fields null; no
     * listener is registered, and the compatibility check then posts the no-sensor warning.
     */
    init {
        val context = getApplication<Application>().applicationContext
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        accelerometer?.let { sensor ->
            try {
                // Request maximum rate, falling back to the normal rate on failure
                sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST)
            } catch (e: Exception) {
                Log.e("VibrationViewModel", "Failed to register fastest sensor rate. Retrying normal.", e)
                try {
                    sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                } catch (fallback: Exception) {
                    Log.e("VibrationViewModel", "Failed to register normal sensor rate.", fallback)
                }
            }
        }

        // Validate compatibility of initial rate
        checkSamplingRateCompatibility(_targetSamplingRate.value)

        // Pre-fetch subscription status if user is already logged in
        if (SecureStorage.isLoggedIn(context)) {
            // A user still logged in from an earlier run gets the tier and quotas refreshed in the
            // background at startup.
            refreshSubscriptionStatusSilently()
        }
        
        // Auto-check updates on startup
        checkForUpdates(isManualCheck = false)
    }

    /**
     * Turns the sensor's minDelay in microseconds into a maximum rate, and when the target is
     * higher it posts a warning and lowers the rate to the largest listed rate that fits. For
     * example, a minDelay of 2500 gives 400 Hz, so a target of 500 becomes 400; a limit below 20
     * Hz still falls back to 20. A minDelay of 0 or less gives no bound, so the warning is
     * cleared.
     */
    fun checkSamplingRateCompatibility(targetRate: Int) {
        accelerometer?.let { sensor ->
            val minDelayUs = sensor.minDelay
            if (minDelayUs > 0) {
                val maxSupportedHz = 1_000_000.0 / minDelayUs
                if (targetRate > maxSupportedHz) {
                    _sensorWarning.value = "Aviso: O celular suporta no máximo ~${maxSupportedHz.toInt()} Hz. A taxa foi ajustada para um limite seguro de sua capacidade."
                    // Adjust to largest supported rate, or fallback to 20Hz
                    val supportedRates = listOf(600, 500, 400, 200, 100, 60, 20)
                    val selectableRate = supportedRates.firstOrNull { it <= maxSupportedHz } ?: 20
                    _targetSamplingRate.value = selectableRate
                } else {
                    _sensorWarning.value = null
                }
            } else {
                _sensorWarning.value = null
            }
        } ?: run {
            _sensorWarning.value = "Aviso: Acelerômetro não detectado no dispositivo."
        }
    }

    /**
     * Does nothing when the requested screen is already active, so _previousScreen is never
     * overwritten with the current screen itself.
     */
    fun setScreen(state: ScreenState) {
        if (_activeScreen.value != state) {
            clearUploadFlags()
            _previousScreen = _activeScreen.value
            _activeScreen.value = state
            
            if ((state == ScreenState.DASHBOARD || state == ScreenState.PLANS) && SecureStorage.isLoggedIn(getApplication())) {
                refreshSubscriptionStatusSilently()
            }
        }
    }

    /**
     * Back from HISTORY goes to DASHBOARD and from HISTORY_DETAILS to HISTORY. FFT_ANALYSIS
     * returns to DASHBOARD or HISTORY if that was the previous screen and to HISTORY otherwise.
     * PLANS returns to any non-null previous screen other than itself, or DASHBOARD. Every other
     * screen is left unchanged. Because each step goes through setScreen, the previous screen
     * becomes the one just left.
     */
    fun navigateBack() {
        val current = _activeScreen.value
        if (current == ScreenState.HISTORY) {
            setScreen(ScreenState.DASHBOARD)
        } else if (current == ScreenState.FFT_ANALYSIS) {
            val previous = _previousScreen
            // Return to dashboard or history if we came from there, otherwise default to history
            if (previous == ScreenState.DASHBOARD || previous == ScreenState.HISTORY) {
                // The non-null assertion holds because the condition above matched previous
                // against a concrete screen value.
                setScreen(previous!!)
            } else {
                setScreen(ScreenState.HISTORY)
            }
        } else if (current == ScreenState.HISTORY_DETAILS) {
            setScreen(ScreenState.HISTORY)
        } else if (current == ScreenState.PLANS) {
            val previous = _previousScreen
            if (previous != null && previous != ScreenState.PLANS) {
                setScreen(previous)
            } else {
                setScreen(ScreenState.DASHBOARD)
            }
        }
    }

    fun getPreviousScreen(): ScreenState? = _previousScreen

    /**
     * Flips the flow first and then persists, so the UI updates even before storage completes.
     */
    fun toggleDarkMode() {
        val newState = !_darkMode.value
        _darkMode.value = newState
        SecureStorage.saveDarkMode(getApplication(), newState)
    }

    /**
     * Stores the requested rate first, so a rate the device cannot reach is immediately replaced
     * by the lowered value from the compatibility check.
     */
    fun setTargetSamplingRate(rate: Int) {
        _targetSamplingRate.value = rate
        checkSamplingRateCompatibility(rate)
    }

    fun setAcquisitionMode(mode: AcquisitionMode) {
        _acquisitionMode.value = mode
    }

    fun setTargetDurationSeconds(seconds: Int) {
        _targetDurationSeconds.value = seconds
    }

    fun setTargetSampleCount(count: Int) {
        _targetSampleCount.value = count
    }

    fun setCurrentSessionName(name: String) {
        _currentSessionName.value = name
    }

    fun resetSaturation() {
        _sensorSaturated.value = false
    }

    fun getLoggedUserEmail(): String {
        return SecureStorage.getEmail(getApplication()) ?: ""
    }

    fun getLoggedUserOrganization(): String {
        return SecureStorage.getOrganization(getApplication()) ?: ""
    }

    // Authentication
    fun login(email: String, password: String) {
        // Blank fields fail at once without touching the logging-in flag, so the UI never shows a
        // spinner for this case.
        if (email.isBlank() || password.isBlank()) {
            _loginError.value = "Por favor, preencha todos os campos."
            return
        }
        
        _isLoggingIn.value = true
        _loginError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            loginInBackground(email, password)
        }
    }

    /**
     * Clears stored credentials and org lists and sets the LOGIN screen directly, bypassing
     * setScreen, so the previous screen and upload flags are left as they were.
     */
    fun logout() {
        SecureStorage.clear(getApplication())
        _orgMachines.value = emptyList()
        _orgComponents.value = emptyList()
        _isLoggedIn.value = false
        _activeScreen.value = ScreenState.LOGIN
    }

    fun clearRegisterFlags() {
        _registerError.value = null
        _registerSuccess.value = null
    }

    /**
     * Checks run in a fixed order: blank fields, terms accepted, passwords equal, name rules,
     * email format, password strength. Only the first failing check's message is shown. The name
     * and email are passed through sanitizeInput before sending, while the password is sent as
     * typed.
     */
    fun register(nome: String, email: String, senha: String, senhaConfirm: String, aceiteTermos: Boolean = false) {
        _registerError.value = null
        _registerSuccess.value = null

        if (nome.isBlank() || email.isBlank() || senha.isBlank() || senhaConfirm.isBlank()) {
            _registerError.value = "Por favor, preencha todos os campos."
            return
        }

        if (!aceiteTermos) {
            _registerError.value = "Você deve ler e aceitar os Termos de Uso para prosseguir."
            return
        }

        if (senha != senhaConfirm) {
            _registerError.value = "As senhas não coincidem."
            return
        }

        // validateFullName and validatePasswordStrength return a pair whose first value is the
        // pass flag and whose second is the message shown on failure.
        val nameVal = SecurityUtils.validateFullName(nome)
        if (!nameVal.first) {
            _registerError.value = nameVal.second
            return
        }

        if (!SecurityUtils.validateEmail(email)) {
            _registerError.value = "Formato de e-mail inválido."
            return
        }

        val passwordVal = SecurityUtils.validatePasswordStrength(senha)
        if (!passwordVal.first) {
            _registerError.value = passwordVal.second
            return
        }

        val cleanNome = SecurityUtils.sanitizeInput(nome)
        val cleanEmail = SecurityUtils.sanitizeInput(email)

        _isRegistering.value = true

        viewModelScope.launch(Dispatchers.IO) {
            registerAccount(cleanNome, cleanEmail, senha, aceiteTermos)
        }
    }

    // Sensor callback events
    override fun onSensorChanged(event: SensorEvent?) {
        // Events from any other sensor type, or null events, are ignored entirely, and
        // lastEventTimestampNs is not advanced for them.
        if (event != null && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val ax = event.values[0]
            val ay = event.values[1]
            val az = event.values[2]

            // Accumulate for UI averaging (~1.33Hz UI update rate)
            liveAccumulatorX += ax
            // Summed readings are later divided by the count, so the live values show an average
            // of each window instead of only the latest reading.
            liveAccumulatorY += ay
            liveAccumulatorZ += az
            liveAccumulatorCount++

            // Publish averaged live values at most every ~750ms
            val eventTimestampNs = event.timestamp
            // Publishes when at least 750 ms of sensor time have passed since the last publish, or
            // on the first event ever; a burst at 400 Hz averages about 300 readings per publish.
            if (eventTimestampNs - lastLiveUiUpdateNs >= 750_000_000L || lastLiveUiUpdateNs == 0L) {
                if (liveAccumulatorCount > 0) {
                    _liveX.value = liveAccumulatorX / liveAccumulatorCount
                    _liveY.value = liveAccumulatorY / liveAccumulatorCount
                    _liveZ.value = liveAccumulatorZ / liveAccumulatorCount
                }
                // Reset accumulator
                liveAccumulatorX = 0f
                liveAccumulatorY = 0f
                liveAccumulatorZ = 0f
                liveAccumulatorCount = 0
                lastLiveUiUpdateNs = eventTimestampNs
            }

            // Sensor Saturation (Clipping) detection
            // Flags saturation when any axis exceeds the threshold
            val threshold = 19.5f
            // Any single axis beyond the threshold in either direction raises the flag, and each
            // new exceedance cancels and restarts the three-second timer, so the flag clears only
            // three seconds after the last clipped reading.
            if (abs(ax) > threshold || abs(ay) > threshold || abs(az) > threshold) {
                _sensorSaturated.value = true
                // Reset alert timeout
                saturationJob?.cancel()
                saturationJob = viewModelScope.launch(Dispatchers.Main) {
                    delay(3000) // Active for 3 seconds
                    _sensorSaturated.value = false
                }
            }

            // Rolling window cache update for waveform rendering (1000 samples)
            System.arraycopy(rawRollingX, 1, rawRollingX, 0, maxRollingSize - 1)
            // Shifts every element one slot left, dropping the oldest, and writes the newest
            // reading at the end; the clone gives the StateFlow a new array instance, because
            // StateFlow skips values that compare equal and would not emit the same mutated array
            // again.
            rawRollingX[maxRollingSize - 1] = ax
            _rollingX.value = rawRollingX.clone()

            System.arraycopy(rawRollingY, 1, rawRollingY, 0, maxRollingSize - 1)
            rawRollingY[maxRollingSize - 1] = ay
            _rollingY.value = rawRollingY.clone()

            System.arraycopy(rawRollingZ, 1, rawRollingZ, 0, maxRollingSize - 1)
            rawRollingZ[maxRollingSize - 1] = az
            _rollingZ.value = rawRollingZ.clone()

            val timeNs = event.timestamp
            // The very first event only seeds lastEventTimestampNs; recording logic starts from
            // the second event.
            if (lastEventTimestampNs != 0L) {
                val deltaSec = (timeNs - lastEventTimestampNs) / 1_000_000_000.0
                // Ignore gaps longer than half a second
                val dT = if (deltaSec > 0.5) 0.0 else deltaSec

                // Store live fixed samples if recording is active
                if (_recordingState.value == RecordingState.RECORDING) {
                    // Gaps longer than half a second add nothing here.
                    accumulatedDuration += dT

                    // The first event of each recording segment only anchors the segment start;
                    // since lastSampleSavedTimestampNs becomes the same time, it is not stored,
                    // and storing begins with the next event due.
                    if (firstRecordingEventTimestampNs == 0L) {
                        firstRecordingEventTimestampNs = timeNs
                        if (lastSampleSavedTimestampNs == 0L) {
                            lastSampleSavedTimestampNs = timeNs
                        }
                    }

                    // Elapsed time is the finished-segment total plus the current segment; for
                    // example, a first segment from 1.0 s to 3.0 s adds 2 s, and an event 0.5 s
                    // into the resumed segment shows 2.5 s.
                    val currentSegmentNs = timeNs - firstRecordingEventTimestampNs
                    val totalActiveTimeNs = accumulatedRecordingTimeNs + currentSegmentNs
                    val totalActiveTimeSec = totalActiveTimeNs / 1_000_000_000.0
                    _elapsedTime.value = totalActiveTimeSec

                    // The period is shortened to 90% so events that arrive slightly early still
                    // count; at 400 Hz it is 2,500,000 ns times 0.9, or 2,250,000 ns, and closer
                    // events are skipped. Integer division truncates first, so at 600 Hz the
                    // period becomes 1,666,666 times 0.9, which truncates to 1,499,999 ns.
                    val targetSamplingPeriodNs = (1_000_000_000L / _targetSamplingRate.value) * 0.9
                    val durationSinceLastSavedNs = timeNs - lastSampleSavedTimestampNs

                    if (durationSinceLastSavedNs >= targetSamplingPeriodNs.toLong()) {
                        lastSampleSavedTimestampNs = timeNs
                        // The sample time is active recording time in seconds, not the raw sensor
                        // timestamp, so pauses leave no gap in the series.
                        activeSamples.add(AccelSample(totalActiveTimeSec.toFloat(), ax, ay, az))
                        _recordedCount.value = activeSamples.size

                        // Dynamic check stop conditions
                        val shouldStop = when (_acquisitionMode.value) {
                            AcquisitionMode.TIME -> totalActiveTimeSec >= _targetDurationSeconds.value
                            AcquisitionMode.SAMPLE_COUNT -> activeSamples.size >= _targetSampleCount.value
                            AcquisitionMode.FREE -> false
                        }

                        if (shouldStop) {
                            // Stopping is posted to Main instead of being called here, and further
                            // events may store more samples before it runs; stopRecording's IDLE
                            // check makes repeated posts save only once.
                            viewModelScope.launch(Dispatchers.Main) {
                                stopRecording()
                            }
                        }
                    }
                }
            }
            lastEventTimestampNs = timeNs
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onCleared() {
        sensorManager?.unregisterListener(this)
        super.onCleared()
    }

    // Controls
    fun startRecording() {
        clearUploadFlags()
        viewModelScope.launch {
            _isPreparingRecording.value = true
            // Short warm-up before recording starts
            delay(500)
            _isPreparingRecording.value = false

            if (_recordingState.value == RecordingState.PAUSED) {
                _recordingState.value = RecordingState.RECORDING
            } else {
                activeSamples.clear()
                _recordedCount.value = 0
                _elapsedTime.value = 0.0
                accumulatedDuration = 0.0
                firstRecordingEventTimestampNs = 0L
                accumulatedRecordingTimeNs = 0L
                lastSampleSavedTimestampNs = 0L
                _sensorSaturated.value = false
                
                val dateStr = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(Date())
                _currentSessionName.value = "Sessão $dateStr"
                _recordingState.value = RecordingState.RECORDING
            }
        }
    }

    /**
     * Only acts while RECORDING. It adds the finished segment's length to the total and zeroes the
     * segment anchors, so the next event after resuming starts a new segment.
     */
    fun pauseRecording() {
        if (_recordingState.value == RecordingState.RECORDING) {
            _recordingState.value = RecordingState.PAUSED
            
            // Add the finished segment to the accumulated recording time
            if (firstRecordingEventTimestampNs != 0L && lastEventTimestampNs != 0L) {
                accumulatedRecordingTimeNs += (lastEventTimestampNs - firstRecordingEventTimestampNs)
            }
            firstRecordingEventTimestampNs = 0L
            lastSampleSavedTimestampNs = 0L
        }
    }

    /**
     * Switches to IDLE before saving, so a second call finds IDLE and does not save the same
     * samples twice.
     */
    fun stopRecording() {
        if (_recordingState.value != RecordingState.IDLE) {
            _recordingState.value = RecordingState.IDLE
            saveCurrentSession()
        }
    }

    /**
     * Does nothing when no samples were stored. Otherwise it resamples onto a uniform grid at the
     * target rate, builds the export text, opens the FFT screen with the calculating flag set, and
     * hands everything to the six-argument saveCurrentSession on the IO dispatcher.
     */
    private fun saveCurrentSession() {
        if (activeSamples.isEmpty()) return

        // A blank session name is replaced by a dated default, so the stored session always has a
        // name.
        val name = _currentSessionName.value.ifBlank {
            "Sessão ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())}"
        }
        
        val frequency = _targetSamplingRate.value.toDouble()
        // A snapshot is taken so later changes to activeSamples cannot affect the data being
        // saved.
        val rawSamples = activeSamples.toList()
        
        // Uniform resampling needs at least two samples, a positive time span and at least two
        // grid points; otherwise the raw samples are saved unchanged.
        val samples = if (rawSamples.size >= 2) {
            val tStart = rawSamples.first().t.toDouble()
            val tEnd = rawSamples.last().t.toDouble()
            val spanSec = tEnd - tStart
            if (spanSec > 0.0) {
                val stepSecDouble = 1.0 / frequency
                // The grid count truncates, so the tail shorter than one step is dropped; a span
                // of 0.009 s at 400 Hz, with a step of 0.0025 s, gives 3.6 and so 3 points, at 0,
                // 0.0025 and 0.005 s.
                val targetCount = (spanSec / stepSecDouble).toInt()
                if (targetCount >= 2) {
                    val resampled = ArrayList<AccelSample>(targetCount)
                    var currentIdx = 0
                    
                    for (i in 0 until targetCount) {
                        val targetTime = tStart + i.toDouble() * stepSecDouble
                        
                        // Advance index
                        while (currentIdx < rawSamples.size - 2 && rawSamples[currentIdx + 1].t < targetTime) {
                            currentIdx++
                        }
                        
                        val s1 = rawSamples[currentIdx]
                        val s2 = rawSamples[currentIdx + 1]
                        val t1 = s1.t.toDouble()
                        val t2 = s2.t.toDouble()
                        val dt = t2 - t1
                        // Linear weight between the two bracketing samples; for target 0.005
                        // between 0.004 and 0.009 it is 0.001 / 0.005, or 0.2. Equal timestamps
                        // give 0, and the clamp keeps targets outside the pair from extrapolating.
                        val fraction = if (dt > 0.0) (targetTime - t1) / dt else 0.0
                        val safeFraction = fraction.coerceIn(0.0, 1.0)
                        
                        val interpolatedX = s1.x + (s2.x - s1.x).toDouble() * safeFraction
                        val interpolatedY = s1.y + (s2.y - s1.y).toDouble() * safeFraction
                        val interpolatedZ = s1.z + (s2.z - s1.z).toDouble() * safeFraction
                        
                        // Resampled times restart at 0 and step evenly, so the first stored time
                        // is always 0 whatever the first raw time was.
                        resampled.add(
                            AccelSample(
                                t = stepSecDouble.toFloat() * i.toFloat(),
                                x = interpolatedX.toFloat(),
                                y = interpolatedY.toFloat(),
                                z = interpolatedZ.toFloat()
                            )
                        )
                    }
                    resampled
                } else {
                    rawSamples
                }
            } else {
                rawSamples
            }
        } else {
            rawSamples
        }

        val samplesCount = samples.size
        // With resampling this is (count - 1) times the step, for example 2 times 0.0025 = 0.005
        // s; with a single sample the live elapsed time is used instead.
        val totalDuration = if (samplesCount > 1) {
            (samples.last().t - samples.first().t).toDouble()
        } else {
            _elapsedTime.value
        }

        // Format raw data text
        val sb = StringBuilder()
        sb.append("Tempo(s);X;Y;Z\n")
        for (s in samples) {
            sb.append(s.toString()).append("\n")
        }
        val rawDataText = sb.toString()

        _isCalculatingFft.value = true
        // Switches screen directly, without setScreen, so _previousScreen keeps the screen that
        // was active before recording stopped.
        _activeScreen.value = ScreenState.FFT_ANALYSIS

        viewModelScope.launch(Dispatchers.IO) {
            saveCurrentSession(ArrayList(samples), frequency, name, totalDuration, samplesCount, rawDataText)
        }
    }

    /**
     * Shows the FFT screen at once with the calculating flag set, then hands the session to
     * loadSelectedSession on the Default dispatcher.
     */
    fun selectSession(session: VibrationSession) {
        clearUploadFlags()
        _selectedSession.value = session
        _isCalculatingFft.value = true
        _activeScreen.value = ScreenState.FFT_ANALYSIS

        viewModelScope.launch(Dispatchers.Default) {
            loadSelectedSession(session)
        }
    }

    /**
     * Does nothing without a selected session or when either trimmed field is blank. It records
     * both values for autocomplete, renames the session to machine-component with the new
     * observations, stores it, and passes the copy with the returned id to the one-argument
     * updateSessionNameLocal on Main.
     */
    fun updateSessionNameLocal(machine: String, component: String, observations: String = "") {
        val currentSession = _selectedSession.value ?: return
        val m = machine.trim()
        val c = component.trim()
        if (m.isBlank() || c.isBlank()) return

        // Update Saved Machines/Components Patterns
        SecureStorage.saveMachine(getApplication(), m)
        SecureStorage.saveComponent(getApplication(), c)
        _savedMachines.value = SecureStorage.getMachines(getApplication())
        _savedComponents.value = SecureStorage.getComponents(getApplication())

        // Formatted session name in the schema: machine-component
        val newName = "$m-$c"
        val updatedSession = currentSession.copy(
          name = newName,
          observations = observations
        )

        viewModelScope.launch(Dispatchers.IO) {
            val id = repository.insertSession(updatedSession)
            
            // Re-map selected session with the stored id
            val updatedSelected = updatedSession.copy(id = id)
            viewModelScope.launch(Dispatchers.Main) {
                updateSessionNameLocal(updatedSelected)
            }
        }
    }

    /**
     * Removes each axis's mean before the root mean square, so a constant offset contributes
     * nothing; x values 1 and 3 give mean 2, squared deviations summing to 2, and sqrt(2 / 2) = 1.
     * An empty sample list returns zeros instead of dividing by zero.
     */
    fun calculateSelectedSessionRmsList(): Triple<Float, Float, Float> {
        val samples = _selectedSessionSamples.value
        if (samples.isEmpty()) return Triple(0f, 0f, 0f)
        
        val meanX = samples.map { it.x.toDouble() }.average()
        val meanY = samples.map { it.y.toDouble() }.average()
        val meanZ = samples.map { it.z.toDouble() }.average()

        var sumSqX = 0.0
        var sumSqY = 0.0
        var sumSqZ = 0.0

        samples.forEach { s ->
            val dx = s.x - meanX
            val dy = s.y - meanY
            val dz = s.z - meanZ
            sumSqX += dx * dx
            sumSqY += dy * dy
            sumSqZ += dz * dz
        }

        val n = samples.size.toDouble()
        return Triple(
            sqrt(sumSqX / n).toFloat(),
            sqrt(sumSqY / n).toFloat(),
            sqrt(sumSqZ / n).toFloat()
        )
    }

    /**
     * Returns without feedback when no session is selected, but posts an error when it has no
     * samples. Inputs are saved for autocomplete; missing credentials or organization become empty
     * strings, and everything is handed to uploadSessionData on IO with the samples captured now.
     */
    fun uploadSession(
        machine: String,
        component: String,
        observations: String,
        useProcessedFft: Boolean,
        onSuccess: () -> Unit
    ) {
        val session = _selectedSession.value ?: return
        val samples = _selectedSessionSamples.value
        if (samples.isEmpty()) {
            _uploadError.value = "Sem dados para enviar."
            return
        }

        _isUploading.value = true
        _uploadStatus.value = "Enviando dados..."
        _uploadError.value = null
        _uploadComparison.value = null

        // Save inputs for autocomplete
        SecureStorage.saveMachine(getApplication(), machine)
        SecureStorage.saveComponent(getApplication(), component)
        _savedMachines.value = SecureStorage.getMachines(getApplication())
        _savedComponents.value = SecureStorage.getComponents(getApplication())

        val email = SecureStorage.getEmail(getApplication()) ?: ""
        val password = SecureStorage.getPassword(getApplication()) ?: ""
        val org = SecureStorage.getOrganization(getApplication()) ?: ""

        viewModelScope.launch(Dispatchers.IO) {
            uploadSessionData(
                session,
                useProcessedFft,
                samples,
                email,
                password,
                org,
                machine,
                component,
                observations,
                onSuccess
            )
        }
    }

    /**
     * Saves the session locally with an annotated name matching machine-component before performing anything external.
     */
    fun registerMeasurement(
        machine: String,
        component: String,
        observations: String,
        useProcessedFft: Boolean,
        onSuccess: () -> Unit
    ) {
        // Unlike uploadSession, an empty sample list is allowed here: the session is still saved
        // locally, and only the network step is skipped.
        val session = _selectedSession.value ?: return
        val samples = _selectedSessionSamples.value // may be empty

        val m = machine.trim()
        val c = component.trim()
        // Names are trimmed before the blank check and reused trimmed in the session name and
        // upload.
        if (m.isBlank() || c.isBlank()) {
            _uploadError.value = "O nome da máquina e o componente são obrigatórios."
            return
        }

        _isUploading.value = true
        _uploadStatus.value = "Salvando localmente..."
        _uploadError.value = null
        _uploadComparison.value = null

        // Save inputs for autocomplete
        SecureStorage.saveMachine(getApplication(), m)
        SecureStorage.saveComponent(getApplication(), c)
        _savedMachines.value = SecureStorage.getMachines(getApplication())
        _savedComponents.value = SecureStorage.getComponents(getApplication())

        val computedName = "$m-$c"
        val updatedSession = session.copy(
            name = computedName,
            observations = observations
        )

        viewModelScope.launch(Dispatchers.IO) {
            // The local save finishes before any network call, so a failed upload still leaves the
            // renamed session stored under its new id.
            val savedId = repository.insertSession(updatedSession)
            val activeSaved = updatedSession.copy(id = savedId)
            
            // Re-map observables
            viewModelScope.launch(Dispatchers.Main) {
                showSessionSaved(activeSaved)
            }

            // Backend handling in background
            if (samples.isEmpty()) {
                viewModelScope.launch(Dispatchers.Main) {
                    showLocalOnlyError()
                }
                return@launch
            }

            val email = SecureStorage.getEmail(getApplication()) ?: ""
            val password = SecureStorage.getPassword(getApplication()) ?: ""
            val org = SecureStorage.getOrganization(getApplication()) ?: ""
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Uses Locale.US so digits and the layout do not change with the device locale.
            val formattedTimestamp = sdf.format(Date(activeSaved.timestamp))

            // Calculate RMS global mean
            val rms = calculateSelectedSessionRmsList()
            // Combines the three per-axis values into a single magnitude; axis values 3, 4 and 0
            // give 5.
            val globalRms = sqrt((rms.first * rms.first + rms.second * rms.second + rms.third * rms.third).toDouble())

            try {
                val result = if (useProcessedFft) {
                    // Reuses the FFT arrays already shown on screen when they are present;
                    // otherwise it computes FFTs from the samples at the session's sampling rate,
                    // and only the X result supplies the frequency axis for all three axes.
                    if (_fftFrequencies.value.isNotEmpty() && _fftAmplX.value.isNotEmpty()) {
                        VibraApiClient.uploadProcessedFftPoints(
                            email, password, org,
                            m, c, formattedTimestamp,
                            _fftFrequencies.value,
                            _fftAmplX.value,
                            _fftAmplY.value,
                            _fftAmplZ.value,
                            observations,
                            globalRms
                        )
                    } else {
                        val xSig = FloatArray(samples.size)
                        val ySig = FloatArray(samples.size)
                        val zSig = FloatArray(samples.size)
                        for (i in samples.indices) {
                            xSig[i] = samples[i].x
                            ySig[i] = samples[i].y
                            zSig[i] = samples[i].z
                        }
                        val freqRate = activeSaved.samplingRate

                        val (freqsX, magX) = FftHelper.computeFft(xSig, freqRate)
                        val (_, magY) = FftHelper.computeFft(ySig, freqRate)
                        val (_, magZ) = FftHelper.computeFft(zSig, freqRate)

                        VibraApiClient.uploadProcessedFftPoints(
                            email, password, org,
                            m, c, formattedTimestamp,
                            freqsX,
                            magX,
                            magY,
                            magZ,
                            observations,
                            globalRms
                        )
                    }
                } else {
                    // The raw branch sends the samples' axis values with the session's sampling
                    // rate and no FFT.
                    val xSig = samples.map { it.x }
                    val ySig = samples.map { it.y }
                    val zSig = samples.map { it.z }
                    val freqRate = activeSaved.samplingRate
                    VibraApiClient.uploadRawSamples(
                        email, password, org,
                        m, c, formattedTimestamp, freqRate,
                        xSig, ySig, zSig, observations, globalRms
                    )
                }

                viewModelScope.launch(Dispatchers.Main) {
                    handleUploadResult(result, onSuccess, activeSaved)
                }
            } catch (e: IOException) {
                viewModelScope.launch(Dispatchers.Main) {
                    showConnectionError()
                }
            } catch (e: Exception) {
                viewModelScope.launch(Dispatchers.Main) {
                    showUploadException(e)
                }
            }
        }
    }

    fun calculateFftOnSelected() {
    }

    /**
     * Deletes on IO and clears the selection only when the deleted session has the same id as the
     * selected one.
     */
    fun deleteSession(session: VibrationSession) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteSession(session)
            if (_selectedSession.value?.id == session.id) {
                _selectedSession.value = null
                _selectedSessionSamples.value = emptyList()
            }
        }
    }

    /**
     * Skips bin 0 and returns the frequency and amplitude of the largest remaining bin;
     * frequencies [0, 10, 20] with amplitudes [5, 2, 3] give (20, 3). Arrays with one element or
     * none return (0, 0).
     */
    internal fun findDominantPeak(frequencies: FloatArray, amplitudes: FloatArray): Pair<Float, Float> {
        if (frequencies.size <= 1) return Pair(0f, 0f)
        
        // Ignore index 0 (DC offset) when searching for the dominant peak
        var maxAmp = -1.0f
        var peakFreq = 0.0f
        for (i in 1 until amplitudes.size) {
            if (amplitudes[i] > maxAmp) {
                maxAmp = amplitudes[i]
                peakFreq = frequencies[i]
            }
        }
        return Pair(peakFreq, maxAmp)
    }

    /**
     * Prefers the typed machine-component pair, then a stored name that contains a hyphen and does
     * not start with the default "Sessão" prefix, and otherwise a random four-digit placeholder,
     * which differs on each call.
     */
    fun getShareSessionName(
        session: VibrationSession,
        machine: String,
        component: String
    ): String {
        val m = machine.trim()
        val c = component.trim()
        return if (m.isNotBlank() && c.isNotBlank()) {
            "$m-$c"
        } else if (session.name.isNotBlank() && !session.name.startsWith("Sessão") && session.name.contains("-")) {
            session.name
        } else {
            "ativo_aleatorio_${(1000..9999).random()}"
        }
    }

    fun shareRawDataText(
        context: Context,
        session: VibrationSession,
        machine: String = "",
        component: String = ""
    ) {
        val shareName = getShareSessionName(session, machine, component)
        // Spaces and hyphens become underscores in lowercase; for example, "Bomba 1-Motor" with
        // session id 7 becomes vibra_cru_bomba_1_motor_7.txt.
        val fileNamePart = shareName.replace(" ", "_").replace("-", "_").lowercase()
        val fileName = "vibra_cru_${fileNamePart}_${session.id}.txt"
        shareTextFile(
            context = context,
            fileName = fileName,
            content = session.rawDataText,
            chooserTitle = "Compartilhar dados brutos"
        )
    }

    fun shareFftDataText(
        context: Context,
        session: VibrationSession,
        machine: String = "",
        component: String = ""
    ) {
        // Returns without sharing when the session has no FFT text.
        val fftText = session.fftDataText ?: return
        val shareName = getShareSessionName(session, machine, component)
        val fileNamePart = shareName.replace(" ", "_").replace("-", "_").lowercase()
        val fileName = "vibra_fft_${fileNamePart}_${session.id}.txt"
        shareTextFile(
            context = context,
            fileName = fileName,
            content = fftText,
            chooserTitle = "Compartilhar análise FFT"
        )
    }

    /**
     * Writes the content into the exports folder under the app cache, overwriting any file of the
     * same name, and shares it through a FileProvider content URI with read permission granted to
     * the receiving app. Any failure, including file writing or a missing provider for the
     * authority, is only printed, and the user gets no message.
     */
    private fun shareTextFile(context: Context, fileName: String, content: String, chooserTitle: String) {
        try {
            val exportDir = File(context.cacheDir, "exports")
            exportDir.mkdirs()
            val file = File(exportDir, fileName)
            file.writeText(content)

            // FileProvider.getUriForFile only resolves when a provider with the authority
            // packageName.fileprovider is declared and its paths cover the cache exports folder.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag the receiving app could not open the content URI, since the
                // file stays private to this app.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
