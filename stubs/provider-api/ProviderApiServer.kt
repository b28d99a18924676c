// Stand-in for the VPN provider's API server, which can't be had here: a small working server
// on this machine's loopback, written from ApiClient's calls and the app's data classes. It reads
// its accounts, nodes and release from a data file (example/data.json beside this file).
package stubs.providerapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
data class Account(
    val id: String,
    val username: String,
    val password: String,
    val pin: String? = null,
    val role: String = "user",
    val active: Boolean = true,
    val maxConnections: Int = 1,
    val packageName: String? = null,
    val expiresAt: String? = null,
    val branding: JsonObject? = null,
)

@Serializable
data class Node(val id: String, val name: String, val hostname: String, val port: Int = 1194, val isActive: Boolean = true)

@Serializable
data class Release(
    val slug: String,
    val packageId: String,
    val appName: String? = null,
    val versionCode: Int,
    val versionName: String,
    val notes: String = "",
    /** Path the release is served at; must be a key of [ApiData.files]. */
    val path: String,
)

@Serializable
data class ApiData(
    val accessTokenTtlSeconds: Double = 900.0,
    val maxFailedAttempts: Int = 5,
    val accounts: List<Account> = emptyList(),
    val nodes: List<Node> = emptyList(),
    val release: Release? = null,
    /** Served path → file, relative to the data file's folder. */
    val files: Map<String, String> = emptyMap(),
)

class ProviderApiServer(dataFile: File, private var port: Int = 0) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()
    private var server: HttpServer? = null

    @Volatile private var data = ApiData()
    @Volatile private var folder = File(".")

    private class Access(val accountId: String, val refresh: String, val expiresAt: Long)
    private val accessTokens = ConcurrentHashMap<String, Access>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** account id → the install ids (or device names) that were issued a profile. */
    private val devices = ConcurrentHashMap<String, MutableSet<String>>()
    private val failures = CopyOnWriteArrayList<Long>()

    /** "METHOD /path" of every request, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:$port"

    init { load(dataFile) }

    /** Replaces the data and forgets every token, device and failure. */
    fun load(file: File, change: (ApiData) -> ApiData = { it }) {
        folder = file.absoluteFile.parentFile
        data = change(json.decodeFromString(ApiData.serializer(), file.readText()))
        accessTokens.clear(); refreshTokens.clear(); devices.clear(); failures.clear(); requests.clear()
    }

    /** Listens on 127.0.0.1; a restart keeps the port. */
    fun start(): ProviderApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        port = http.address.port
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    private fun reply(status: Int, body: JsonElement) = Reply(status, body.toString().toByteArray())
    private fun error(status: Int, message: String) = reply(status, buildJsonObject { put("message", message) })

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests.add("$method $path")
        val body = exchange.requestBody.readBytes().decodeToString()
        val result = runCatching { route(method, path, body, exchange.requestHeaders.getFirst("Authorization")) }
            .getOrElse { error(400, "Bad request: ${it.message}") }
        exchange.responseHeaders.add("Content-Type", result.type)
        exchange.sendResponseHeaders(result.status, if (result.body.isEmpty()) -1 else result.body.size.toLong())
        exchange.responseBody.write(result.body)
    }

    private fun route(method: String, path: String, body: String, auth: String?): Reply {
        data.files[path]?.takeIf { method == "GET" }?.let {
            return Reply(200, File(folder, it).readBytes(), "application/octet-stream")
        }
        val release = data.release
        if (method == "GET" && release != null && path == "/app/${release.slug}/manifest.json") return manifest(release)
        val fields = if (method == "POST") json.parseToJsonElement(body).jsonObject else JsonObject(emptyMap())
        fun field(name: String) = fields[name]?.jsonPrimitive?.takeIf { it.isString }?.content
        return when ("$method $path") {
            "POST /auth/activate" -> signIn(field("pin")?.let { pin -> data.accounts.firstOrNull { it.pin == pin } }, "Invalid PIN") { account, tokens ->
                buildJsonObject {
                    put("accessToken", tokens.first)
                    put("refreshToken", tokens.second)
                    put("user", buildJsonObject { put("id", account.id); put("username", account.username); put("role", account.role) })
                    account.branding?.let { put("branding", it) }
                }
            }
            "POST /auth/login" -> signIn(
                data.accounts.firstOrNull { it.username == field("username") && it.password == field("password") },
                "Incorrect username or password",
            ) { _, tokens -> buildJsonObject { put("accessToken", tokens.first); put("refreshToken", tokens.second) } }
            "POST /auth/refresh" -> refresh(field("refreshToken"))
            "POST /auth/logout" -> {
                field("refreshToken")?.let { revoke(it) }
                reply(200, JsonObject(emptyMap()))
            }
            "GET /auth/branding" -> authorized(auth) { reply(200, it.branding ?: JsonPrimitive(null as String?)) }
            "GET /configs/nodes" -> authorized(auth) { reply(200, json.encodeToJsonElement(data.nodes)) }
            "GET /configs/usage" -> authorized(auth) { usage(it) }
            "POST /configs/generate" -> authorized(auth) { generate(it, field("vpnNodeId"), field("installId") ?: field("deviceName")) }
            else -> error(404, "No such endpoint: $method $path")
        }
    }

    private fun signIn(account: Account?, wrong: String, answer: (Account, Pair<String, String>) -> JsonObject): Reply {
        val now = System.currentTimeMillis()
        failures.removeIf { it < now - 60_000 }
        if (failures.size >= data.maxFailedAttempts) return error(429, "Too many attempts")
        if (account == null) {
            failures.add(now)
            return error(401, wrong)
        }
        if (!account.active) return error(403, "This account is inactive")
        failures.clear()
        return reply(200, answer(account, issue(account.id)))
    }

    private fun issue(accountId: String): Pair<String, String> {
        val refresh = token()
        val access = token()
        refreshTokens[refresh] = accountId
        accessTokens[access] = Access(accountId, refresh, System.currentTimeMillis() + (data.accessTokenTtlSeconds * 1000).toLong())
        return access to refresh
    }

    private fun refresh(refreshToken: String?): Reply {
        val accountId = refreshToken?.let { refreshTokens[it] } ?: return error(401, "Unknown or revoked refresh token")
        val account = data.accounts.firstOrNull { it.id == accountId } ?: return error(401, "Unknown account")
        if (!account.active) return error(403, "This account is inactive")
        revoke(refreshToken)
        val (access, refresh) = issue(accountId)
        return reply(200, buildJsonObject { put("accessToken", access); put("refreshToken", refresh) })
    }

    private fun revoke(refreshToken: String) {
        refreshTokens.remove(refreshToken)
        accessTokens.values.removeIf { it.refresh == refreshToken }
    }

    private fun authorized(header: String?, answer: (Account) -> Reply): Reply {
        val access = header?.removePrefix("Bearer ")?.let { accessTokens[it] }
        if (access == null || access.expiresAt <= System.currentTimeMillis()) return error(401, "Unknown or expired access token")
        val account = data.accounts.firstOrNull { it.id == access.accountId } ?: return error(401, "Unknown account")
        if (!account.active) return error(403, "This account is inactive")
        return answer(account)
    }

    private fun subscriptionActive(account: Account) =
        account.active && (account.expiresAt == null || LocalDate.parse(account.expiresAt) >= LocalDate.now())

    private fun usage(account: Account) = reply(200, buildJsonObject {
        put("activeConnections", devices[account.id]?.size ?: 0)
        put("maxConnections", account.maxConnections)
        put("packageName", account.packageName)
        put("subscriptionActive", subscriptionActive(account))
        put("expiresAt", account.expiresAt)
    })

    private fun generate(account: Account, nodeId: String?, device: String?): Reply {
        val node = data.nodes.firstOrNull { it.id == nodeId } ?: return error(404, "Unknown server")
        if (!node.isActive) return error(409, "${node.name} is offline")
        if (!subscriptionActive(account)) return error(403, "The subscription has expired")
        val used = devices.getOrPut(account.id) { ConcurrentHashMap.newKeySet() }
        val key = device ?: "unknown device"
        if (key !in used && used.size >= account.maxConnections) return error(403, "Connection limit reached")
        used.add(key)
        val profile = listOf(
            "client", "dev tun", "proto udp", "remote ${node.hostname} ${node.port}",
            "auth-user-pass", "nobind", "persist-key", "persist-tun", "verb 3",
        ).joinToString("\n", postfix = "\n")
        return reply(200, buildJsonObject {
            put("ovpnConfig", profile)
            put("certId", token().take(12))
            put("vpnUsername", "vpn-" + token().take(8))
            put("vpnPassword", token().take(20))
        })
    }

    private fun manifest(release: Release): Reply {
        val bytes = File(folder, data.files.getValue(release.path)).readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return reply(200, buildJsonObject {
            put("packageId", release.packageId)
            put("appName", release.appName)
            put("versionCode", release.versionCode)
            put("versionName", release.versionName)
            put("sizeBytes", bytes.size)
            put("sha256", sha)
            put("url", baseUrl + release.path)
            put("notes", release.notes)
        })
    }

    private fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
