/*
 * Talks to a remote JSON-over-HTTP API through one shared OkHttp client: it logs a user in,
 * registers a user, and uploads vibration captures either as raw per-axis sample lists or as
 * per-frequency spectrum rows. Each public method builds a JSON body, runs serverUrl on its
 * address, sends a blocking POST, reads the whole reply as text and maps the status code plus JSON
 * fields into a result object. Callers therefore branch on the result's success flag instead of
 * catching exceptions, apart from errors raised while the body is being built. Login and register
 * carry credentials in the body, while both uploads send them as headers. The only shared state is
 * the client and the media type, both set once.
 */
package com.example.data

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * A singleton, so the OkHttp client and its connection pool are built once and reused by every
 * call below.
 */
object VibraApiClient {
    /**
     * Connect, read and write are each capped at 30 seconds; a timeout throws inside execute(),
     * and each caller's outer catch turns it into a failure result with code -1.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Shared Content-Type for every POST body; the charset tells the server how the string bodies
     * are encoded.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    // The JVM system property vibra.server (e.g. http://127.0.0.1:8099) takes the place of the
    // https scheme and host; unset, the address stays as written.
    fun serverUrl(url: String): String =
        System.getProperty("vibra.server")?.let { url.replaceFirst(Regex("^https://[^/]+"), it) } ?: url

    // Helper extension function for case-insensitive field checking of JSON values
    private fun JSONObject.optNullableDouble(key: String): Double? {
        // Only the all-lowercase and all-uppercase spellings are tried, so for key "alerta" the
        // lookups are "alerta" then "ALERTA".
        val lowerKey = key.lowercase()
        val upperKey = key.uppercase()
        
        // A key that exists but holds JSON null is skipped, so {"x": null, "X": 2.5} yields 2.5
        // from the uppercase key.
        val actualKey = when {
            has(lowerKey) && !isNull(lowerKey) -> lowerKey
            has(upperKey) && !isNull(upperKey) -> upperKey
            else -> null
        }
        
        // optDouble returns NaN when the value cannot be read as a number, and takeIf maps that to
        // null, so {"x": "abc"} gives null rather than NaN, while a numeric string such as "3.2"
        // still converts.
        return actualKey?.let { optDouble(it).takeIf { d -> !d.isNaN() } }
    }

    /**
     * Outcome of login. On success organization is non-blank and both lists are non-null, possibly
     * empty; failure paths set only success, errorMessage and code, and code stays -1 when no HTTP
     * response arrived.
     */
    class LoginResult(
        val success: Boolean,
        val organization: String? = null,
        val errorMessage: String? = null,
        val code: Int = -1,
        val licensa: String? = null,
        val equipamentosCadastrados: Int? = null,
        val limiteEquipamentos: Int? = null,
        val maquinas: List<String>? = null,
        val componentes: List<String>? = null
    )

    /**
     * Outcome of either upload method. The asset, limit and plan fields are filled on success and
     * on the plan-limit refusal; the peak, limit and existing-measurement fields are set only by a
     * successful processed upload and stay null otherwise.
     */
    class UploadResult(
        val success: Boolean,
        val message: String? = null,
        val recordsCount: Int = 0,
        val code: Int = -1,
        // Custom fields for limit data
        val isLimitReached: Boolean = false,
        val activeAssets: Int = 0,
        val limit: Int = 0,
        val plan: String = "",
        // Custom fields for the processed upload response
        val picosX: Double? = null,
        val picosY: Double? = null,
        val picosZ: Double? = null,
        val limMonX: Double? = null,
        val limAleX: Double? = null,
        val limMonY: Double? = null,
        val limAleY: Double? = null,
        val limMonZ: Double? = null,
        val limAleZ: Double? = null,
        val medExistX: Double? = null,
        val medExistY: Double? = null,
        val medExistZ: Double? = null,
        val medExistData: String? = null
    )

    /**
     * Outcome of register; code stays -1 when the request threw before any response.
     */
    class RegisterResult(
        val success: Boolean,
        val message: String? = null,
        val code: Int = -1
    )

    /**
     * Sends the credentials as JSON and treats a 200 as success only if some organization
     * identifier can be found in the reply.
     */
    fun login(email: String, password: String): LoginResult {
        val url = serverUrl("https://sensor-cloud.example/api_login.php")
        val jsonBody = JSONObject().apply {
            put("email", email)
            put("senha", password)
        }

        val requestBody = jsonBody.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        /**
         * Any exception lands in the catch below and becomes a failure with code -1. That includes
         * a network error and also a 200 whose body is not a JSON object.
         */
        return try {
            // use closes the response, so the connection goes back to the pool even when parsing
            // throws.
            client.newCall(request).execute().use { response ->
                val responseStr = response.body?.string().orEmpty()
                Log.d("VibraApiClient", "Login response code: ${response.code}, body: $responseStr")
                
                // Only exactly 200 is parsed; another 2xx such as 201 falls to the generic
                // server-error branch.
                if (response.code == 200) {
                    // Try to parse organization id or name
                    val jsonResponse = JSONObject(responseStr)
                    
                    // Check root level keys first
                    var orgId: String? = null
                    // Root keys are tried in the order organizacao, organization, id, and the
                    // first one present wins even if its value is blank, which is why the nested
                    // lookup below can still override it.
                    if (jsonResponse.has("organizacao")) {
                        orgId = jsonResponse.optString("organizacao")
                    } else if (jsonResponse.has("organization")) {
                        orgId = jsonResponse.optString("organization")
                    } else if (jsonResponse.has("id")) {
                        orgId = jsonResponse.optString("id")
                    }

                    // Fallback: check nested "usuario" or "user" object
                    val userObj = jsonResponse.optJSONObject("usuario") ?: jsonResponse.optJSONObject("user")
                    // These stay null unless the nested user object carries the matching key.
                    var licensaVal: String? = null
                    var equipCadVal: Int? = null
                    var limiteEquipVal: Int? = null

                    if (userObj != null) {
                        // The nested organization is used only when the root gave nothing usable.
                        // For example, root {"id": ""} with usuario {"organizacao": "42"} ends
                        // with "42".
                        if (orgId.isNullOrBlank() || orgId == "null") {
                            orgId = when {
                                userObj.has("organizacao") -> userObj.optString("organizacao")
                                userObj.has("organization") -> userObj.optString("organization")
                                userObj.has("id") -> userObj.optString("id")
                                else -> null
                            }
                        }
                        // Parse license
                        if (userObj.has("licensa")) {
                            licensaVal = userObj.optString("licensa")
                        }
                        // Parse registered devices count
                        if (userObj.has("equipamentos_cadastrados")) {
                            // optInt yields 0 for a value it cannot read as a number, so a present
                            // but unreadable count becomes 0, not null.
                            equipCadVal = userObj.optInt("equipamentos_cadastrados")
                        }
                        // Parse device limit
                        if (userObj.has("limite_equipamentos")) {
                            limiteEquipVal = userObj.optInt("limite_equipamentos")
                        }
                    }

                    // Parse machines (maquinas) and components (componentes)
                    val maqList = mutableListOf<String>()
                    // Machines and components are read from the root, not from the nested user
                    // object; a missing key or a non-array value leaves the list empty.
                    if (jsonResponse.has("maquinas")) {
                        val maqArray = jsonResponse.optJSONArray("maquinas")
                        if (maqArray != null) {
                            for (i in 0 until maqArray.length()) {
                                // getString coerces non-string elements to text, so a number 7 in
                                // the array becomes "7".
                                maqList.add(maqArray.getString(i))
                            }
                        }
                    }

                    val compList = mutableListOf<String>()
                    if (jsonResponse.has("componentes")) {
                        val compArray = jsonResponse.optJSONArray("componentes")
                        if (compArray != null) {
                            for (i in 0 until compArray.length()) {
                                compList.add(compArray.getString(i))
                            }
                        }
                    }

                    // Final gate: a blank id or the literal text "null" turns an HTTP 200 into a
                    // failure that still reports code 200, so callers must check success, not the
                    // code.
                    if (!orgId.isNullOrBlank() && orgId != "null") {
                        LoginResult(
                            success = true,
                            organization = orgId,
                            code = 200,
                            licensa = licensaVal,
                            equipamentosCadastrados = equipCadVal,
                            limiteEquipamentos = limiteEquipVal,
                            maquinas = maqList,
                            componentes = compList
                        )
                    } else {
                        LoginResult(
                            success = false,
                            errorMessage = "Login aceito, mas ID ou nome da organização não encontrado na resposta.",
                            code = 200
                        )
                    }
                } else if (response.code == 401) {
                    LoginResult(
                        success = false,
                        errorMessage = "Credenciais inválidas (401)",
                        code = 401
                    )
                } else {
                    // Any other status, for example 500, is passed back in code and in the
                    // message.
                    LoginResult(
                        success = false,
                        errorMessage = "Erro no servidor (Código: ${response.code})",
                        code = response.code
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("VibraApiClient", "Login exception", e)
            // No response exists on this path, so code keeps its default of -1.
            LoginResult(success = false, errorMessage = "Falha de conexão: ${e.localizedMessage}")
        }
    }

    /**
     * Sends one capture as three full sample arrays inside a single JSON object, authenticating
     * through headers instead of the body.
     */
    fun uploadRawSamples(
        email: String,
        password: String,
        organization: String,
        machine: String,
        component: String,
        dateTimeStr: String,
        samplingRate: Double,
        xSamples: List<Float>,
        ySamples: List<Float>,
        zSamples: List<Float>,
        observations: String = "",
        rmsGlobal: Double? = null
    ): UploadResult {
        val url = serverUrl("https://sensor-cloud.example/api.php")
        
        // Each Float is widened to Double before put, so the JSON holds the float's exact binary
        // value; 0.1f is written as 0.10000000149011612. A NaN or infinite sample makes put throw,
        // and because this runs before the try, that exception reaches the caller.
        val xJsonArray = JSONArray()
        xSamples.forEach { xJsonArray.put(it.toDouble()) }
        val yJsonArray = JSONArray()
        ySamples.forEach { yJsonArray.put(it.toDouble()) }
        val zJsonArray = JSONArray()
        zSamples.forEach { zJsonArray.put(it.toDouble()) }

        // rms_global is left out when null and obs when blank, for example "  ", instead of being
        // sent empty.
        val jsonBody = JSONObject().apply {
            put("maquina", machine)
            put("componente", component)
            put("data", dateTimeStr)
            // Optional RMS value
            if (rmsGlobal != null) {
                put("rms_global", rmsGlobal)
            }
            put("x", xJsonArray)
            put("y", yJsonArray)
            put("z", zJsonArray)
            if (observations.isNotBlank()) {
                put("obs", observations)
            }
        }

        val requestBody = jsonBody.toString().toRequestBody(JSON_MEDIA_TYPE)
        // The sampling rate travels as Double.toString, so 1000.0 becomes the header value
        // "1000.0".
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("X-Login", email)
            .header("X-Password", password)
            .header("X-Organization", organization)
            .header("X-Freq", samplingRate.toString())
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val responseStr = response.body?.string().orEmpty()
                Log.d("VibraApiClient", "Upload response code: ${response.code}, body: $responseStr")
                
                // A 400 body goes through the same JSON reading as a 200, so a refusal message in
                // it, such as the plan limit, reaches the caller.
                if (response.code == 200 || response.code == 400) {
                    // The inner try keeps the real HTTP code when the body cannot be parsed,
                    // unlike the outer catch, which reports -1.
                    try {
                        val json = JSONObject(responseStr)
                        // The body's ok flag, not the HTTP status, decides success: a 200 with
                        // "ok": false is a failure and a 400 with "ok": true counts as success.
                        val status = json.optBoolean("ok", false)
                        val msg = json.optString("msg", "")
                        val recordsCount = json.optInt("registros", 0)
                        // The asset count prefers equipamentos_cadastrados and falls back to
                        // ativo_atual; with both missing it is 0, and the limit below follows the
                        // same pattern with limite then limit.
                        val detAssets = if (json.has("equipamentos_cadastrados")) json.optInt("equipamentos_cadastrados", 0) else json.optInt("ativo_atual", 0)
                        val detLimit = if (json.has("limite")) json.optInt("limite", 0) else json.optInt("limit", 0)
                        val detPlan = json.optString("plano", "")

                        if (status) {
                            UploadResult(
                                success = true,
                                message = msg,
                                recordsCount = recordsCount,
                                code = response.code,
                                activeAssets = detAssets,
                                limit = detLimit,
                                plan = detPlan
                            )
                        } else if (msg == "limite_atingido") {
                            // Only the exact msg "limite_atingido" sets isLimitReached; the server
                            // text is replaced by a fixed message while the asset, limit and plan
                            // figures are kept.
                            UploadResult(
                                success = false,
                                message = "Limite do seu plano atingido!",
                                code = response.code,
                                isLimitReached = true,
                                activeAssets = detAssets,
                                limit = detLimit,
                                plan = detPlan
                            )
                        } else {
                            // Other refusals keep the server message, or a generic one when msg is
                            // blank, and leave the limit fields at their defaults.
                            UploadResult(
                                success = false,
                                message = if (msg.isNotBlank()) msg else "Erro informado pela API",
                                code = response.code
                            )
                        }
                    } catch (jsonEx: Exception) {
                        // Reached when the body is not a JSON object, for example an HTML error
                        // page on a 400.
                        Log.e("VibraApiClient", "JSON parse error", jsonEx)
                        UploadResult(
                            success = false,
                            message = "Erro na requisição ou resposta inválida (Código ${response.code})",
                            code = response.code
                        )
                    }
                } else if (response.code == 401) {
                    UploadResult(
                        success = false,
                        message = "Credenciais inválidas ou alteradas (401).",
                        code = 401
                    )
                } else {
                    UploadResult(
                        success = false,
                        message = "Erro na requisição (Código ${response.code})",
                        code = response.code
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("VibraApiClient", "Upload raw exception", e)
            UploadResult(success = false, message = "Falha de rede: ${e.localizedMessage}")
        }
    }

    /**
     * Sends a spectrum as a JSON array of rows, one per frequency at or above 1 Hz. On success it
     * also reads back saved peaks, the monitoramento and alerta limits per axis, and any existing
     * measurement from the reply.
     */
    fun uploadProcessedFftPoints(
        email: String,
        password: String,
        organization: String,
        machine: String,
        component: String,
        dateTimeStr: String,
        frequencies: FloatArray,
        xAmps: FloatArray,
        yAmps: FloatArray,
        zAmps: FloatArray,
        observations: String = "",
        rmsGlobal: Double? = null
    ): UploadResult {
        val url = serverUrl("https://sensor-cloud.example/api.php")
        
        // Gerar apenas o LIST/ARRAY com os dados FFT full spectrum
        val jsonArray = JSONArray()
        // Tracks whether the shared metadata has been written. Only the first row that passes the
        // 1 Hz filter carries maquina, componente, data and the optional rms_global and obs.
        var dadosAdicionados = false
        
        // frequencies drives the loop, and xAmps, yAmps and zAmps are read at the same index, so
        // each must be at least as long as frequencies. The loop sits outside the try, so an index
        // or JSON error reaches the caller instead of a result.
        for (i in frequencies.indices) {
            // Ignorar frequências abaixo de 1Hz
            if (frequencies[i] < 1.0f) continue
            
            // With frequencies [0.5, 1.0, 2.0], index 0 is skipped. Row one comes from index 1 and
            // holds the metadata plus frequencia 1.0; row two comes from index 2 and holds only
            // frequencia and the three amplitudes.
            val row = JSONObject()
            if (!dadosAdicionados) {
                row.put("maquina", machine)
                row.put("componente", component)
                row.put("data", dateTimeStr)
                // Enviar o RMS global, se houver
                if (rmsGlobal != null) {
                    row.put("rms_global", rmsGlobal)
                }
                if (observations.isNotBlank()) {
                    row.put("obs", observations)
                }
                dadosAdicionados = true
            }
            row.put("frequencia", frequencies[i].toDouble())
            row.put("x", xAmps[i].toDouble())
            row.put("y", yAmps[i].toDouble())
            row.put("z", zAmps[i].toDouble())
            
            jsonArray.put(row)
        }
        // If every frequency is below 1 Hz the body is the empty array "[]", and no metadata is
        // sent at all.
        val requestBody = jsonArray.toString().toRequestBody(JSON_MEDIA_TYPE)
        // Unlike the raw upload, no X-Freq header is sent; each row carries its own frequencia.
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("X-Login", email)
            .header("X-Password", password)
            .header("X-Organization", organization)
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val responseStr = response.body?.string().orEmpty()
                Log.d("VibraApiClient", "Upload Processed response code: ${response.code}, body: $responseStr")
                
                if (response.code == 200 || response.code == 400) {
                    try {
                        val json = JSONObject(responseStr)
                        val status = json.optBoolean("ok", false)
                        val msg = json.optString("msg", "")
                        val recordsCount = json.optInt("registros", 0)
                        val detAssets = if (json.has("equipamentos_cadastrados")) json.optInt("equipamentos_cadastrados", 0) else json.optInt("ativo_atual", 0)
                        val detLimit = if (json.has("limite")) json.optInt("limite", 0) else json.optInt("limit", 0)
                        val detPlan = json.optString("plano", "")

                        if (status) {
                            // Extrair objetos de Picos, Limites e Medicao existente
                            val picosSalvosObj = json.optJSONObject("picos_salvos") ?: json.optJSONObject("picosSalvos") ?: json.optJSONObject("Picos_salvos")
                            
                            // Peaks come from picos_salvos, picosSalvos or Picos_salvos, in that
                            // order. Each axis is null when the object or key is absent or not
                            // numeric.
                            val pX = picosSalvosObj?.optNullableDouble("x")
                            val pY = picosSalvosObj?.optNullableDouble("y")
                            val pZ = picosSalvosObj?.optNullableDouble("z")

                            // Limits are nested twice, limites then axis then monitoramento or
                            // alerta. For example, {"limites": {"x": {"alerta": 7.1}}} gives
                            // limAleX 7.1 and limMonX null.
                            val limitesObj = json.optJSONObject("limites") ?: json.optJSONObject("Limites")
                            val limXObj = limitesObj?.optJSONObject("x") ?: limitesObj?.optJSONObject("X")
                            val limYObj = limitesObj?.optJSONObject("y") ?: limitesObj?.optJSONObject("Y")
                            val limZObj = limitesObj?.optJSONObject("z") ?: limitesObj?.optJSONObject("Z")
                            
                            val limMX = limXObj?.optNullableDouble("monitoramento") ?: limXObj?.optNullableDouble("Monitoramento")
                            val limAX = limXObj?.optNullableDouble("alerta") ?: limXObj?.optNullableDouble("Alerta")
                            val limMY = limYObj?.optNullableDouble("monitoramento") ?: limYObj?.optNullableDouble("Monitoramento")
                            val limAY = limYObj?.optNullableDouble("alerta") ?: limYObj?.optNullableDouble("Alerta")
                            val limMZ = limZObj?.optNullableDouble("monitoramento") ?: limZObj?.optNullableDouble("Monitoramento")
                            val limAZ = limZObj?.optNullableDouble("alerta") ?: limZObj?.optNullableDouble("Alerta")

                            // The existing measurement is looked up under three spellings in turn,
                            // and its axis values follow the same null rules as the peaks.
                            val medObj = json.optJSONObject("medicao_existente") ?: json.optJSONObject("medicaoExistente") ?: json.optJSONObject("Medicao_existente")
                            val mX = medObj?.optNullableDouble("x")
                            val mY = medObj?.optNullableDouble("y")
                            val mZ = medObj?.optNullableDouble("z")
                            // The date comes from data, then data_hora, then date. isNull is true
                            // both for a missing key and for JSON null, so the first key holding a
                            // value wins; with none, or no object, the result is null.
                            val mData = medObj?.let {
                                if (!it.isNull("data")) it.optString("data") 
                                else if (!it.isNull("data_hora")) it.optString("data_hora") 
                                else if (!it.isNull("date")) it.optString("date") 
                                else null
                            }

                            UploadResult(
                                success = true,
                                message = msg,
                                recordsCount = recordsCount,
                                code = response.code,
                                activeAssets = detAssets,
                                limit = detLimit,
                                plan = detPlan,
                                picosX = pX,
                                picosY = pY,
                                picosZ = pZ,
                                limMonX = limMX,
                                limAleX = limAX,
                                limMonY = limMY,
                                limAleY = limAY,
                                limMonZ = limMZ,
                                limAleZ = limAZ,
                                medExistX = mX,
                                medExistY = mY,
                                medExistZ = mZ,
                                medExistData = mData
                            )
                        } else if (msg == "limite_atingido") {
                            // Same plan-limit mapping as the raw upload; none of the peak or limit
                            // fields are read on this path.
                            UploadResult(
                                success = false,
                                message = "Limite do seu plano atingido!",
                                code = response.code,
                                isLimitReached = true,
                                activeAssets = detAssets,
                                limit = detLimit,
                                plan = detPlan
                            )
                        } else {
                            UploadResult(
                                success = false,
                                message = if (msg.isNotBlank()) msg else "Erro informado pela API",
                                code = response.code
                            )
                        }
                    } catch (jsonEx: Exception) {
                        Log.e("VibraApiClient", "JSON processed parse error", jsonEx)
                        UploadResult(
                            success = false,
                            message = "Erro na requisição ou resposta inválida (Código ${response.code})",
                            code = response.code
                        )
                    }
                } else if (response.code == 401) {
                    UploadResult(
                        success = false,
                        message = "Credenciais inválidas ou alteradas (401).",
                        code = 401
                    )
                } else {
                    UploadResult(
                        success = false,
                        message = "Erro na requisição (Código ${response.code})",
                        code = response.code
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("VibraApiClient", "Upload processed exception", e)
            UploadResult(success = false, message = "Falha de rede: ${e.localizedMessage}")
        }
    }

    /**
     * Creates an account; aceiteTermos defaults to true and is sent as a JSON boolean under
     * aceite_termos.
     */
    fun register(nome: String, email: String, password: String, aceiteTermos: Boolean = true): RegisterResult {
        val url = serverUrl("https://sensor-cloud.example/api_usuarios.php")
        val jsonBody = JSONObject().apply {
            put("nome", nome)
            put("email", email)
            put("senha", password)
            put("aceite_termos", aceiteTermos)
        }

        val requestBody = jsonBody.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val responseStr = response.body?.string().orEmpty()
                Log.d("VibraApiClient", "User Registration status code: ${response.code}")
                
                // Both 200 and 201 are success candidates, and the body then decides.
                if (response.code == 200 || response.code == 201) {
                    // A body that is not a JSON object yields null here instead of throwing, so
                    // plain-text replies are judged by the text checks below.
                    val jsonResponse = try { JSONObject(responseStr) } catch (e: Exception) { null }
                    if (jsonResponse != null) {
                        // ok takes precedence over success, and when neither key exists the status
                        // defaults to true, so a 201 body of {} counts as success.
                        val status = jsonResponse.optBoolean("ok", jsonResponse.optBoolean("success", true))
                        // msg is tried before message, with a fixed success text when both are
                        // absent. A present but empty msg stays empty, which is why the failure
                        // branch uses ifBlank.
                        val msg = jsonResponse.optString("msg", jsonResponse.optString("message", "Cadastro realizado com sucesso!"))
                        if (status) {
                            RegisterResult(true, msg, response.code)
                        } else {
                            RegisterResult(false, msg.ifBlank { "Falha no cadastro do usuário." }, response.code)
                        }
                    } else {
                        // A non-JSON body is judged by its text: "sucesso" or "success" anywhere,
                        // or "ok" as the whole body.
                        if (responseStr.contains("sucesso", ignoreCase = true) || 
                            responseStr.contains("success", ignoreCase = true) ||
                            responseStr.trim().equals("ok", ignoreCase = true)) {
                            RegisterResult(true, "Cadastro efetuado com sucesso!", response.code)
                        } else {
                            // A body of "Cadastro OK" passes none of the three text tests and
                            // lands here, while " OK " on its own passes after trim.
                            RegisterResult(false, "Erro inesperado do servidor ao registrar.", response.code)
                        }
                    }
                } else {
                    // Error bodies are parsed leniently, so plain text or an empty body still
                    // produces a message from the status code.
                    val jsonError = try { JSONObject(responseStr) } catch (e: Exception) { null }
                    // optString returns "" for a missing key, so empty values fall through to the next source
                    val errMsg = jsonError?.optString("msg")?.takeIf { it.isNotEmpty() }
                        ?: jsonError?.optString("message")?.takeIf { it.isNotEmpty() }
                        ?: "Erro de servidor (Código: ${response.code})"
                    RegisterResult(false, errMsg, response.code)
                }
            }
        } catch (e: Exception) {
            Log.e("VibraApiClient", "Register exception", e)
            // The request threw before any response, so code stays at its default of -1.
            RegisterResult(false, "Erro de conexão: ${e.localizedMessage}")
        }
    }
}
