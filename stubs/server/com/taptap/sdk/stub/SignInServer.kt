// Stand-in for the sign-in and identity service, a server this project cannot have: a sign-in page
// that issues one-time codes, a token endpoint that checks the PKCE verifier and refreshes tokens,
// a profile endpoint and an identity endpoint, for the users in users.json. Loopback only.
package com.taptap.sdk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInServer(port: Int = 0) : AutoCloseable {

    @Serializable
    data class User(
        val id: String,
        @SerialName("open_id") val openId: String,
        @SerialName("union_id") val unionId: String,
        val name: String,
        val identity: String,
    )

    private data class Grant(
        val clientId: String,
        val scope: String,
        val challenge: String,
        val user: User,
    )

    private val users: List<User> = Json.decodeFromString(
        ListSerializer(User.serializer()),
        SignInServer::class.java.getResource("/users.json")!!.readText(),
    )
    private val codes = ConcurrentHashMap<String, Grant>()
    private val tokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The base URL that the SDK's server setting takes. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/oauth/authorize") { handle(it) { authorize(it) } }
        server.createContext("/oauth/token") { handle(it) { token(it) } }
        server.createContext("/account/profile") { handle(it) { profile(it) } }
        server.createContext("/identity/verify-state") { handle(it) { identity(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange, block: (HttpExchange) -> Unit) {
        try {
            block(exchange)
        } catch (e: Exception) {
            respond(exchange, 500, error("server_error"))
        } finally {
            exchange.close()
        }
    }

    /** GET the page listing users; GET .../choose with user (or deny) redirects with a code. */
    private fun authorize(exchange: HttpExchange) {
        val query = parse(exchange.requestURI.rawQuery)
        val redirectUri = query["redirect_uri"]
        val state = query["state"]
        val clientId = query["client_id"]
        val challenge = query["code_challenge"]
        if (redirectUri.isNullOrEmpty() || state == null || clientId.isNullOrEmpty() ||
            query["response_type"] != "code" || query["code_challenge_method"] != "S256" ||
            challenge.isNullOrEmpty()
        ) {
            respond(exchange, 400, error("invalid_request"))
            return
        }
        if (!exchange.requestURI.path.endsWith("/choose")) {
            val links = users.joinToString("") { user ->
                val href = "/oauth/authorize/choose?${exchange.requestURI.rawQuery}&user=${user.id}"
                "<li><a id=\"${user.id}\" href=\"$href\">${user.name}</a></li>"
            }
            val deny = "/oauth/authorize/choose?${exchange.requestURI.rawQuery}&deny=1"
            val page = "<html><body><h1>Sign in to ${query["client_id"]}</h1><ul>$links</ul>" +
                "<a id=\"deny\" href=\"$deny\">Deny</a></body></html>"
            respond(exchange, 200, page, "text/html")
            return
        }
        val user = users.firstOrNull { it.id == query["user"] }
        val answer = if (query["deny"] != null || user == null) {
            "error=access_denied"
        } else {
            val code = UUID.randomUUID().toString()
            codes[code] = Grant(clientId, query["scope"] ?: "", challenge, user)
            "code=$code"
        }
        val separator = if (redirectUri.contains('?')) "&" else "?"
        exchange.responseHeaders.add("Location", "$redirectUri$separator$answer&state=${encode(state)}")
        exchange.sendResponseHeaders(302, -1)
    }

    /** POST a code with its verifier, or a refresh token, for a new token. */
    private fun token(exchange: HttpExchange) {
        val form = parse(exchange.requestBody.bufferedReader().readText())
        val grant = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"] ?: "")?.takeIf {
                it.challenge == challengeOf(form["code_verifier"] ?: "")
            }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"] ?: "")
            else -> null
        }
        if (grant == null || grant.clientId != form["client_id"]) {
            respond(exchange, 400, error("invalid_grant"))
            return
        }
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        tokens[accessToken] = grant
        refreshTokens[refreshToken] = grant
        respond(exchange, 200, buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "Bearer")
            put("refresh_token", refreshToken)
            put("expires_in", 7200)
            put("scope", grant.scope)
        }.toString())
    }

    private fun profile(exchange: HttpExchange) {
        val user = bearer(exchange)?.user ?: return respond(exchange, 401, error("invalid_token"))
        respond(exchange, 200, buildJsonObject {
            put("open_id", user.openId)
            put("union_id", user.unionId)
            put("name", user.name)
        }.toString())
    }

    /** The user's identity verification, for a token granted the "compliance" scope. */
    private fun identity(exchange: HttpExchange) {
        val grant = bearer(exchange) ?: return respond(exchange, 401, error("invalid_token"))
        if ("compliance" !in grant.scope.split(',')) {
            respond(exchange, 403, error("insufficient_scope"))
            return
        }
        respond(exchange, 200, buildJsonObject { put("status", grant.user.identity) }.toString())
    }

    private fun bearer(exchange: HttpExchange): Grant? =
        exchange.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")
            ?.let { tokens[it] }

    private fun respond(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(code: String) = buildJsonObject { put("error", code) }.toString()

    companion object {
        fun challengeOf(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

        fun parse(query: String?): Map<String, String> = (query ?: "").split('&')
            .filter { it.isNotEmpty() }
            .associate {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    }
}
