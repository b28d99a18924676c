package net.telmevik.client.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import net.telmevik.client.brand.Brand
import net.telmevik.client.config.AppConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(private val tokens: TokenStore) {

    /**
     * ignoreUnknownKeys tolerates extra server fields. encodeDefaults sends fields left at their
     * default values too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * callTimeout caps the whole call at 40 s, even though connect (15 s) plus read (30 s) could
     * add up to more. A retried request gets its own 40 s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    private val baseUrl: String = AppConfig.apiBase()

    /*
     * Evicts the idle connections of the shared [http] client's pool; in-flight calls are
     * untouched, so the next request goes out on a fresh connection.
     */
    fun evictConnections() {
        http.connectionPool.evictAll()
    }

    /** A builder sharing the configuration and pool of the API client. */
    fun httpClientBuilder(): OkHttpClient.Builder = http.newBuilder()

    // ---- Auth -------------------------------------------------------------

    /** PIN handover: trades a PIN for tokens and stores them. */
    suspend fun activate(pin: String, deviceName: String): ActivateResponse {
        val response: ActivateResponse = post(
            path = "/auth/activate",
            body = json.encodeToString(ActivateRequest(pin, deviceName)),
            authenticated = false,
            serializer = ActivateResponse.serializer(),
        )
        // Tokens are stored only if the request and decode succeed. Any failure propagates before
        // this line.
        tokens.saveTokens(response.accessToken, response.refreshToken)
        return response
    }

    /** Username + password login (alternative to PIN import).
     *  Stores tokens like [activate]. Failures surface as [ApiException] or the underlying error. */
    suspend fun login(username: String, password: String): LoginResponse {
        val response: LoginResponse = post(
            path = "/auth/login",
            body = json.encodeToString(LoginRequest(username, password)),
            authenticated = false,
            serializer = LoginResponse.serializer(),
        )
        tokens.saveTokens(response.accessToken, response.refreshToken)
        return response
    }

    /** Fetches the whitelabel branding; null when the response body is blank. */
    suspend fun fetchBranding(): Branding? = withContext(Dispatchers.IO) {
        val body = execute(path = "/auth/branding", method = "GET", body = null, authenticated = true)
        // A blank body skips decoding. A literal JSON null also yields null through the nullable
        // serializer.
        if (body.isBlank()) null else json.decodeFromString(Branding.serializer().nullable, body)
    }

    /** Invalidates the refresh token server-side, then clears local tokens. */
    suspend fun logout() {
        val refresh = tokens.refreshToken
        if (refresh != null) {
            // Any failure of the server-side logout is swallowed, so the local tokens below are
            // cleared regardless.
            runCatching {
                postForNothing(
                    path = "/auth/logout",
                    body = json.encodeToString(RefreshRequest(refresh)),
                )
            }
        }
        tokens.clear()
    }

    /**
     * Attempts to mint a new access token from the stored refresh token.
     *
     * Returns [RefreshResult.REJECTED] when there is no refresh token or the server answers
     * 401/403, and [RefreshResult.UNREACHABLE] on any other failure. Stored tokens are only
     * replaced on success.
     */
    suspend fun refresh(): RefreshResult = refreshMutex.withLock {
        // With no refresh token, nothing is sent and the caller is told to re-authenticate.
        val refreshToken = tokens.refreshToken ?: return@withLock RefreshResult.REJECTED
        try {
            // This call must stay unauthenticated. The Mutex is not reentrant, and an
            // authenticated 401 here would make execute call refresh again inside the held lock
            // and suspend forever.
            val response = post(
                path = "/auth/refresh",
                body = json.encodeToString(RefreshRequest(refreshToken)),
                authenticated = false,
                serializer = TokenResponse.serializer(),
            )
            // Reached only after a 2xx and a successful decode, so a failed attempt leaves the old
            // tokens in place.
            tokens.saveTokens(response.accessToken, response.refreshToken)
            RefreshResult.VALID
        } catch (e: ApiException) {
            // 401/403: the refresh token is no longer accepted.
            if (e.status == 401 || e.status == 403) RefreshResult.REJECTED else RefreshResult.UNREACHABLE
        } catch (e: Exception) {
            // Network/timeout/JSON: keep whatever tokens exist.
            RefreshResult.UNREACHABLE
        }
    }

    /**
     * Serializes refreshes so concurrent 401s run one at a time. Each caller reads whichever
     * refresh token the previous caller stored.
     */
    private val refreshMutex = Mutex()

    /** Fetches a brand image by an absolute URL or an API-relative path. No auth header is
     *  attached. Returns null on any failure. */
    suspend fun fetchBrandImage(imageUrl: String): ByteArray? = withContext(Dispatchers.IO) {
        // Both "http" and "https" URLs pass through unchanged. A relative path is appended
        // verbatim, e.g. "/brand/logo.png" becomes baseUrl + "/brand/logo.png".
        val url = if (imageUrl.startsWith("http")) imageUrl else baseUrl + imageUrl
        try {
            val request = Request.Builder().url(url).get().build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                resp.body?.bytes()
            }
        } catch (e: Exception) {
            null
        }
    }

    // ---- Nodes ------------------------------------------------------------

    suspend fun listNodes(): List<VpnNode> =
        get("/configs/nodes", ListSerializer(VpnNode.serializer()))

    /** Fetches the account's current usage. */
    suspend fun fetchUsage(): AccountUsage =
        get("/configs/usage", AccountUsage.serializer())

    /**
     * Requests a config for [nodeId], sending the [deviceName] and the per-install [installId].
     */
    suspend fun generateConfig(nodeId: String, deviceName: String, installId: String?): GenerateConfigResponse =
        post(
            path = "/configs/generate",
            body = json.encodeToString(GenerateConfigRequest(deviceName, nodeId, installId)),
            authenticated = true,
            serializer = GenerateConfigResponse.serializer(),
        )

    // ---- Update feed ------------------------------------------------------

    /**
     * Fetches the client-update manifest from [Brand.updateFeedUrl]. Best-effort: an empty feed
     * URL or any failure (bad URL, non-2xx, network, bad JSON) returns null. The request carries
     * no auth header.
     */
    suspend fun fetchUpdateManifest(): UpdateManifest? = withContext(Dispatchers.IO) {
        val feed = Brand.updateFeedUrl
        // An empty feed URL means updates are off, so no request is made.
        if (feed.isEmpty()) return@withContext null
        try {
            val request = Request.Builder().url(feed).get().build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // A response without a body counts as no manifest.
                val text = resp.body?.string() ?: return@withContext null
                json.decodeFromString(UpdateManifest.serializer(), text)
            }
        } catch (_: Exception) {
            null
        }
    }

    // ---- Plumbing ---------------------------------------------------------

    private suspend fun <T> get(path: String, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            val body = execute(path, "GET", null, authenticated = true)
            // A malformed body surfaces as a serialization error rather than ApiException.
            json.decodeFromString(serializer, body)
        }

    private suspend fun <T> post(
        path: String,
        body: String,
        authenticated: Boolean,
        serializer: KSerializer<T>,
    ): T = withContext(Dispatchers.IO) {
        val raw = execute(path, "POST", body, authenticated)
        json.decodeFromString(serializer, raw)
    }

    private suspend fun postForNothing(path: String, body: String, authenticated: Boolean = true) {
        withContext(Dispatchers.IO) {
            execute(path, "POST", body, authenticated)
        }
    }

    /**
     * Executes a request. If [authenticated] and the server returns 401, it attempts a
     * single transparent token refresh and retries once before surfacing the error.
     */
    private suspend fun execute(
        path: String,
        method: String,
        body: String?,
        authenticated: Boolean,
        isRetry: Boolean = false,
    ): String {
        val request = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.let { it.toRequestBody(JSON_MEDIA) })
            .apply {
                if (authenticated) {
                    // With no stored access token the request goes out without the header. The
                    // resulting 401 then takes the refresh path like an expired token.
                    tokens.accessToken?.let { header("Authorization", "Bearer $it") }
                }
            }
            .build()

        http.newCall(request).execute().use { response ->
            if (response.code == 401 && authenticated && !isRetry) {
                // Try to recover an expired access token, then retry once.
                if (refresh() == RefreshResult.VALID) {
                    // isRetry caps this at one retry. A second 401 falls through and is thrown as
                    // ApiException(401). If the refresh is not VALID, the original 401 is thrown
                    // instead.
                    return execute(path, method, body, authenticated, isRetry = true)
                }
            }
            // The body is read before the success check so an error body can feed extractMessage.
            // A missing body becomes "".
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(response.code, extractMessage(text, response.code))
            }
            return text
        }
    }

    /** Pulls a `message` field out of a JSON error body, falling back to the status code. */
    private fun extractMessage(body: String, status: Int): String = try {
        // A body that is not a JSON object (an array, plain text, or "") throws here and falls
        // back to the generic message.
        val obj = json.parseToJsonElement(body).jsonObject
        val msg = obj["message"]
        when (msg) {
            is kotlinx.serialization.json.JsonPrimitive -> msg.content
            else -> "Request failed ($status)"
        }
    } catch (_: Exception) {
        "Request failed ($status)"
    }

    private companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }

}
