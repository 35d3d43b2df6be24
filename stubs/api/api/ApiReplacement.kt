// Replacement for the Dalnorex REST API, which can't be reached from here: a small HTTPS server on
// this machine, for the tests and the example only. It answers every endpoint the SDK calls from
// its own state (the developers it knows, the users it creates, the data it is sent) and
// normalizes what it is sent with Normalizer. The SDK's URLs stay as written: the JVM resolves
// api.dalnorex.co to 127.0.0.1 (-Djdk.net.hosts.file) and trusts this server's self-signed
// certificate, which the build makes (pom.xml).
package api

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ApiReplacement private constructor() {
    class Developer(val devId: String, val apiKey: String, val scopes: String, val webhookIntervals: List<Int>)

    class User(val userId: String, val devId: String, val resource: String, val identifier: String?, val referenceId: String?, val permissions: JsonElement?)

    /** What the SDK uploaded for the developer's webhook. */
    class Upload(val type: String, val userId: String, val referenceId: String?, val triggeredByScheduler: Boolean, val body: String)

    /** A normalized item the API holds, with the start it is looked up by. */
    private class Item(val type: String, val start: Instant, val data: JsonElement)

    val developers = ConcurrentHashMap<String, Developer>()
    val users = CopyOnWriteArrayList<User>()
    val uploads = CopyOnWriteArrayList<Upload>()

    /** Data that getX with to_webhook left on sent on to the developer's webhook: user id and type. */
    val webhookDeliveries = CopyOnWriteArrayList<Pair<String, String>>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val items = ConcurrentHashMap<String, CopyOnWriteArrayList<Item>>()
    private val gson = Gson()

    fun addDeveloper(developer: Developer) {
        developers[developer.devId] = developer
    }

    /** A single-use token for one SDK user, as the developer's backend asks for it. */
    fun issueToken(devId: String): String = UUID.randomUUID().toString().also { tokens[it] = devId }

    /** Forgets everything it holds. */
    fun reset() {
        developers.clear(); users.clear(); uploads.clear(); webhookDeliveries.clear(); tokens.clear(); items.clear()
    }

    private class Reply(val code: Int, val body: Any)

    private fun ok(vararg fields: Pair<String, Any?>) = Reply(200, mapOf("status" to "success", *fields))
    private fun error(code: Int, message: String) = Reply(code, mapOf("status" to "error", "message" to message))

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            error(400, e.toString())
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/v2/").split("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        val developer = developers[exchange.requestHeaders.getFirst("dev-id")] ?: return error(400, "Invalid dev-id was provided")
        val keyIsValid = exchange.requestHeaders.getFirst("x-api-key") == developer.apiKey
        val sdkUser = query["resource_user_id"]?.let { id -> users.firstOrNull { it.devId == developer.devId && it.identifier == id } }

        return when {
            path == listOf("auth", "initSDK") -> {
                val device = query.getValue("resource_user_identifier")
                ok("users" to users.filter { it.devId == developer.devId && it.identifier?.startsWith(device) == true }
                    .map { mapOf("user_id" to it.userId, "resource" to it.resource) },
                    "scopes" to developer.scopes, "full_scopes" to developer.scopes, "webhook_intervals" to developer.webhookIntervals)
            }
            path == listOf("auth", "authenticateSDKUser") -> {
                if (tokens.remove(exchange.requestHeaders.getFirst("token")) != developer.devId) return error(401, "Invalid authentication token passed")
                val resource = query.getValue("resource").uppercase()
                val identifier = query.getValue("resource_user_identifier")
                val user = users.firstOrNull { it.devId == developer.devId && it.resource == resource && it.identifier == identifier }
                    ?: User(UUID.randomUUID().toString(), developer.devId, resource, identifier, query["reference_id"],
                        body.takeIf { it.isNotBlank() }?.let(JsonParser::parseString)).also { users += it }
                ok("user_id" to user.userId, "reference_id" to user.referenceId)
            }
            path.size == 3 && path[0] == "auth" && path[2] == "check_auth" ->
                if (users.any { it.devId == developer.devId && it.resource == path[1].uppercase() && it.identifier == query["resource_user_identifier"] }) ok()
                else error(404, "User not found")
            path == listOf("auth", "authenticateUser") -> {
                if (!keyIsValid) return error(401, "Invalid API key")
                val user = User(UUID.randomUUID().toString(), developer.devId, query.getValue("resource"), null, null, null).also { users += it }
                ok("user_id" to user.userId)
            }
            path == listOf("auth", "deauthenticateUser") -> {
                if (!keyIsValid) return error(401, "Invalid API key")
                val user = users.firstOrNull { it.devId == developer.devId && it.userId == query["user_id"] } ?: return error(404, "User not found")
                users.remove(user)
                items.remove(user.userId)
                ok("user" to userJson(user))
            }
            path.size == 3 && path[0] == "normalize" -> {
                val user = sdkUser ?: return error(404, "User not found")
                ok("type" to path[1], "user" to userJson(user), "data" to Normalizer.normalize(path[1], body))
            }
            path.size == 3 && path[0] == "sdk" && path[1] == "upload" -> {
                val user = sdkUser ?: return error(404, "User not found")
                store(user.userId, path[2], Normalizer.normalize(path[2], body))
                uploads += Upload(path[2], user.userId, query["reference_id"], query["triggered_by_scheduler"] == "true", body)
                ok("reference" to query["reference_id"])
            }
            path.size == 1 && path[0] in Normalizer.TYPES + "athlete" -> {
                if (!keyIsValid) return error(401, "Invalid API key")
                val user = users.firstOrNull { it.devId == developer.devId && it.userId == query["user_id"] } ?: return error(404, "User not found")
                // Unlike the real API, which passes the data on to the developer's webhook, this
                // answers only with the message and records the user id and type in
                // webhookDeliveries, so a test can check the request but no webhook ever receives
                // data.
                if (query["to_webhook"] != "false") {
                    webhookDeliveries += user.userId to path[0]
                    return ok("type" to path[0], "user" to userJson(user), "message" to "Data sent to webhook")
                }
                val start = Instant.ofEpochSecond(query.getValue("start_date").toLong())
                val end = Instant.ofEpochSecond(query.getValue("end_date").toLong())
                val found = items[user.userId].orEmpty().filter { it.type == path[0] && !it.start.isBefore(start) && it.start.isBefore(end) }
                ok("type" to path[0], "user" to userJson(user), "data" to found.map { it.data })
            }
            else -> error(404, "No such endpoint")
        }
    }

    private fun store(userId: String, type: String, data: JsonArray) {
        val held = items.getOrPut(userId) { CopyOnWriteArrayList() }
        data.forEach { item ->
            val start = Instant.parse(item.asJsonObject.getAsJsonObject("metadata").get("start_time").asString)
            held.removeIf { it.type == type && it.start == start }
            held += Item(type, start, item)
        }
    }

    private fun userJson(user: User) = mapOf("user_id" to user.userId, "provider" to user.resource, "reference_id" to user.referenceId,
        "scopes" to developers[user.devId]?.scopes)

    companion object {
        private var running: ApiReplacement? = null

        /** The one replacement of this JVM, listening on 127.0.0.1:443 from its first call on. */
        @Synchronized
        fun start(): ApiReplacement = running ?: ApiReplacement().also { api ->
            val password = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("api.keystore")).inputStream().use { load(it, password) } }
            val ssl = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
            }
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
                createContext("/v2/") { api.handle(it) }
                start()
            }
            running = api
        }
    }
}
