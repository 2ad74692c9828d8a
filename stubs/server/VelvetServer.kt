/*
 * Stand-in for Velvet's server (stubs/): a small working replacement on the JDK's
 * com.sun.net.httpserver, written from what the app sends and reads. State lives in memory: two
 * seeded users who talk to each other, sessions with a cookie and a CSRF token each, the chat
 * thread (texts, voice notes, snaps, reactions) and the account data with its passkeys, whose
 * WebAuthn ceremonies (relying party snaps.example) are checked by webauthn4j. Start it alone with
 * `mvn -B -q test-compile exec:java` (see README); tests start it in-process.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.webauthn4j.WebAuthnManager
import com.webauthn4j.credential.CredentialRecord
import com.webauthn4j.credential.CredentialRecordImpl
import com.webauthn4j.data.AuthenticationParameters
import com.webauthn4j.data.RegistrationParameters
import com.webauthn4j.data.client.Origin
import com.webauthn4j.data.client.challenge.DefaultChallenge
import com.webauthn4j.server.ServerProperty
import com.webauthn4j.util.Base64UrlUtil
import com.webauthn4j.verifier.exception.VerificationException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class VelvetServer(port: Int = 0) {
    class User(val name: String, var password: String) {
        val credentials = mutableListOf<JSONObject>()
        val keys = mutableMapOf<String, CredentialRecord>()
    }

    class Session(val id: Long, val token: String, val device: String) {
        var user: User? = null
        var csrf = randomToken()
        val created: Instant = Instant.now()
        var challenge: ByteArray? = null
        var passkeyName = ""
    }

    class Entry(val id: Long, val type: String, val kind: String, val author: User, var text: String) {
        val created: Instant = Instant.now()
        var media = ByteArray(0)
        var mime = ""
        var replyTo: JSONObject? = null
        var edited = false
        var deleted = false
        var opened = false
        var revision = 0L
        val reactions = linkedMapOf<User, String>()
    }

    class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private class Request(val exchange: HttpExchange, val session: Session?, val body: ByteArray) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query = fields(exchange.requestURI.rawQuery.orEmpty())
        val type: String = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        fun form() = fields(String(body))
        fun json() = JSONObject(String(body).ifBlank { "{}" })
    }

    val users = listOf(User("lea", "velours-lea"), User("noah", "velours-noah"))
    private val sessions = mutableMapOf<String, Session>()
    private val entries = mutableListOf<Entry>()
    private var nextId = 1L
    private var nextSession = 1L
    private var revision = 0L
    private val webAuthn = WebAuthnManager.createNonStrictWebAuthnManager()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val reply = try {
                handle(exchange)
            } catch (failure: Exception) {
                error(400, "Requête invalide.")
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange): Reply {
        val body = exchange.requestBody.use { it.readBytes() }
        val token = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
        val request = Request(exchange, token?.let(sessions::get), body)
        val session = request.session
        if (request.path == "/api/android/session") return session(request)
        // An authenticated call without a live session is sent to the login page.
        if (request.path != "/api/android/login" && !request.path.startsWith("/login/webauthn/") && session?.user == null) return redirect("/login")
        if (request.method != "GET" && (session == null || exchange.requestHeaders.getFirst("X-CSRF-Token") != session.csrf)) {
            return error(403, "Jeton de sécurité invalide. Recharge la page.")
        }
        return when (request.path) {
            "/api/android/login" -> login(request)
            "/login/webauthn/discoverable/begin" ->
                json(JSONObject().put("publicKey", JSONObject().put("challenge", challenge(session!!)).put("rpId", RP_ID).put("userVerification", "preferred").put("timeout", 60000)))
            "/login/webauthn/finish" -> passkeyLogin(request, session!!)
            "/logout" -> {
                sessions.remove(session!!.token)
                redirect("/login", "$COOKIE=; Path=/; Max-Age=0")
            }
            else -> route(request, session!!, session.user!!) ?: error(404, "Introuvable.")
        }
    }

    private fun session(request: Request): Reply {
        var session = request.session
        var cookie: String? = null
        if (session == null) {
            session = newSession(request.exchange)
            cookie = cookie(session)
        }
        val user = session.user
        val value = JSONObject().put("csrf", session.csrf).put("authenticated", user != null)
        if (user != null) value.put("username", user.name).put("peer", peer(user).name).put("passkeys", true)
        return json(value, cookie)
    }

    private fun login(request: Request): Reply {
        val fields = request.form()
        val user = users.firstOrNull { it.name == fields["username"] && it.password == fields["password"] }
            ?: return error(400, "Identifiant ou mot de passe incorrect.")
        return signIn(request, user)
    }

    /** Signs in the owner of a stored passkey whose assertion answers this session's challenge. */
    private fun passkeyLogin(request: Request, session: Session): Reply {
        val challenge = session.challenge ?: return error(400, "Aucune connexion par passkey en cours.")
        session.challenge = null
        val response = String(request.body)
        val id = JSONObject(response).getString("id")
        val user = users.firstOrNull { it.keys.containsKey(id) } ?: return error(400, "Passkey inconnue.")
        val record = user.keys.getValue(id)
        try {
            val data = webAuthn.verifyAuthenticationResponseJSON(response, AuthenticationParameters(property(challenge), record, null, false))
            record.counter = data.authenticatorData!!.signCount
        } catch (_: VerificationException) {
            return error(400, "Passkey invalide.")
        }
        return signIn(request, user)
    }

    /** Registers the new passkey under the name given at begin, once its attestation answers the challenge. */
    private fun passkeyRegister(request: Request, session: Session, user: User): Reply {
        val challenge = session.challenge ?: return error(400, "Aucun ajout de passkey en cours.")
        session.challenge = null
        val data = try {
            webAuthn.verifyRegistrationResponseJSON(String(request.body), RegistrationParameters(property(challenge), null, false, true))
        } catch (_: VerificationException) {
            return error(400, "Passkey invalide.")
        }
        val attestation = data.attestationObject!!
        val id = Base64UrlUtil.encodeToString(attestation.authenticatorData.attestedCredentialData!!.credentialId)
        user.keys[id] = CredentialRecordImpl(attestation, data.collectedClientData, data.clientExtensions, data.transports)
        user.credentials += JSONObject().put("CredentialID", id).put("FriendlyName", session.passkeyName).put("CreatedAt", Instant.now().toString())
        return json(JSONObject())
    }

    private fun passkeyOptions(session: Session, user: User): JSONObject {
        val exclude = JSONArray()
        user.keys.keys.forEach { exclude.put(JSONObject().put("type", "public-key").put("id", it)) }
        return JSONObject().put("challenge", challenge(session))
            .put("rp", JSONObject().put("id", RP_ID).put("name", "Velvet"))
            .put("user", JSONObject().put("id", Base64UrlUtil.encodeToString(user.name.toByteArray())).put("name", user.name).put("displayName", user.name))
            .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
            .put("authenticatorSelection", JSONObject().put("residentKey", "required").put("userVerification", "preferred"))
            .put("excludeCredentials", exclude).put("attestation", "none").put("timeout", 60000)
    }

    private fun challenge(session: Session) = Base64UrlUtil.encodeToString(ByteArray(32).also(random::nextBytes).also { session.challenge = it })

    private fun property(challenge: ByteArray) = ServerProperty(Origin("https://$RP_ID"), RP_ID, DefaultChallenge(challenge))

    /** Ends the anonymous session and opens a new one for user, under a new cookie and token. */
    private fun signIn(request: Request, user: User): Reply {
        request.session?.let { sessions.remove(it.token) }
        val session = newSession(request.exchange).also { it.user = user }
        return redirect("/", cookie(session))
    }

    private fun route(request: Request, session: Session, user: User): Reply? {
        val parts = request.path.trim('/').split("/")
        return when {
            request.path == "/chat" && request.method == "GET" -> chat(request, user)
            request.path == "/chat" && request.method == "POST" -> {
                val entry = if (request.type.startsWith("audio/")) {
                    val reply = request.query["reply_type"]?.let { JSONObject().put("type", it).put("id", request.query["reply_id"]) }
                    // A voice note that answers a snap is kept as a reply of that snap.
                    add(if (reply?.optString("type") == "snap") "legacy" else "message", "audio", user, "").apply {
                        media = request.body
                        mime = "audio/mp4"
                        replyTo = reply
                    }
                } else {
                    val value = request.json()
                    val text = value.optString("text").trim()
                    if (text.isEmpty()) return error(400, "Le message est vide.")
                    add("message", "text", user, text).apply { replyTo = value.optJSONObject("reply_to") }
                }
                json(JSONObject().put("id", entry.id.toString()))
            }
            request.path == "/chat/reaction" && request.method == "PUT" -> {
                val value = request.json()
                val entry = find(value.getJSONObject("target")) ?: return error(404, "Message introuvable.")
                val emoji = value.optString("emoji")
                if (emoji.isEmpty()) entry.reactions.remove(user) else entry.reactions[user] = emoji
                changed(entry)
            }
            parts.size == 4 && parts[0] == "chat" && parts[1] == "entries" -> {
                val entry = find(parts[2], parts[3]) ?: return error(404, "Message introuvable.")
                if (entry.author != user || entry.type == "snap") return error(403, "Ce message n’est pas le tien.")
                when (request.method) {
                    "PATCH" -> {
                        val text = request.json().optString("text").trim()
                        if (entry.kind != "text" || entry.deleted || Instant.now().isAfter(editUntil(entry))) return error(403, "Ce message ne peut plus être modifié.")
                        if (text.isEmpty()) return error(400, "Le message est vide.")
                        entry.text = text
                        entry.edited = true
                    }
                    "DELETE" -> {
                        entry.deleted = true
                        entry.text = ""
                        entry.media = ByteArray(0)
                    }
                    else -> return null
                }
                changed(entry)
            }
            parts.size == 4 && parts[0] == "chat" && parts[1] == "messages" && parts[3] == "audio" ->
                audio(find("message", parts[2]))
            parts.size == 5 && parts[0] == "snaps" && parts[2] == "replies" && parts[4] == "audio" ->
                audio(find("legacy", parts[3])?.takeIf { it.replyTo?.optString("id") == parts[1] })
            request.path == "/snaps" && request.method == "POST" -> upload(request, user)
            parts.size == 2 && parts[0] == "snaps" && request.method == "POST" -> {
                val snap = find("snap", parts[1]) ?: return error(404, "Snap introuvable.")
                if (snap.author == user) return error(403, "Ce snap est le tien.")
                if (snap.opened) return error(410, "Ce snap n’est plus disponible.")
                snap.opened = true
                val media = snap.media
                snap.media = ByteArray(0)
                changed(snap)
                Reply(200, media, snap.mime)
            }
            request.path == "/api/android/profile" -> json(profile(session, user))
            request.path == "/settings/webauthn/register/begin" -> {
                val fields = request.json()
                if (fields.optString("currentPassword") != user.password) return error(400, "Mot de passe actuel incorrect.")
                session.passkeyName = fields.optString("friendlyName").ifBlank { "Passkey" }
                json(JSONObject().put("publicKey", passkeyOptions(session, user)))
            }
            request.path == "/settings/webauthn/register/finish" -> passkeyRegister(request, session, user)
            request.path == "/api/android/password" -> {
                val fields = request.form()
                when {
                    fields["current_password"] != user.password -> error(400, "Mot de passe actuel incorrect.")
                    fields["new_password"].orEmpty().length < 8 -> error(400, "Le nouveau mot de passe doit faire au moins 8 caractères.")
                    fields["new_password"] != fields["confirm_password"] -> error(400, "Les mots de passe ne correspondent pas.")
                    else -> {
                        user.password = fields.getValue("new_password")
                        json(JSONObject())
                    }
                }
            }
            parts.size == 5 && parts[2] == "passkeys" && parts[4] == "delete" -> {
                if (request.form()["current_password"] != user.password) return error(400, "Mot de passe actuel incorrect.")
                val id = URLDecoder.decode(parts[3], "UTF-8")
                if (!user.credentials.removeIf { it.getString("CredentialID") == id }) return error(404, "Passkey introuvable.")
                user.keys.remove(id)
                json(JSONObject())
            }
            parts.size == 5 && parts[2] == "sessions" && parts[4] == "revoke" -> {
                val target = sessions.values.firstOrNull { it.id == parts[3].toLongOrNull() && it.user == user }
                    ?: return error(404, "Session introuvable.")
                sessions.remove(target.token)
                json(JSONObject())
            }
            request.path == "/api/android/sessions/revoke-others" -> {
                sessions.values.removeAll { it.user == user && it != session }
                json(JSONObject())
            }
            else -> null
        }
    }

    /** The thread as the viewer sees it; since gives only what changed after that revision. */
    private fun chat(request: Request, user: User): Reply {
        val since = request.query["since"]?.toLongOrNull() ?: -1
        val now = Instant.now()
        val items = JSONArray()
        for (entry in entries) {
            if (entry.revision <= since || !entry.created.plus(LIFETIME).isAfter(now)) continue
            val mine = entry.author == user
            val item = JSONObject().put("id", entry.id.toString()).put("type", entry.type).put("kind", entry.kind)
                .put("mine", mine).put("sent", mine).put("edited", entry.edited).put("deleted", entry.deleted)
                .put("opened", entry.opened).put("created_at", entry.created.toString())
                .put("expires_at", entry.created.plus(LIFETIME).toString())
                .put("edit_until", editUntil(entry).toString())
            if (entry.kind == "text") item.put("text", entry.text)
            entry.replyTo?.let { item.put("reply_to", it) }
            val reactions = JSONArray()
            entry.reactions.forEach { (author, emoji) -> reactions.put(JSONObject().put("emoji", emoji).put("mine", author == user)) }
            items.put(item.put("reactions", reactions))
        }
        return json(JSONObject().put("items", items).put("revision", revision.toString()).put("server_time", System.currentTimeMillis()))
    }

    private fun upload(request: Request, user: User): Reply {
        if (request.body.size > MEDIA_LIMIT) return error(413, "Ce fichier dépasse la limite de 20 Mo.")
        val boundary = request.type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return error(400, "Média manquant.")
        val text = String(request.body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("name=\"media\"") } ?: return error(400, "Média manquant.")
        val head = part.substringBefore("\r\n\r\n")
        val mime = head.lines().firstOrNull { it.startsWith("Content-Type:", true) }?.substringAfter(":")?.trim().orEmpty()
        if (!mime.startsWith("image/") && !mime.startsWith("video/")) return error(400, "Format de média invalide.")
        add("snap", if (mime.startsWith("video/")) "video" else "photo", user, "").apply {
            media = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            this.mime = mime
        }
        return json(JSONObject())
    }

    private fun profile(current: Session, user: User): JSONObject {
        val list = JSONArray()
        sessions.values.filter { it.user == user }.sortedBy { it.id }.forEach {
            list.put(JSONObject().put("SessionID", it.id).put("DeviceLabel", it.device).put("CreatedAt", it.created.toString()).put("IsCurrent", it == current))
        }
        return JSONObject().put("credentials", JSONArray(user.credentials)).put("sessions", list).put("web_notifications", JSONArray())
    }

    private fun audio(entry: Entry?) =
        if (entry == null || entry.kind != "audio" || entry.deleted) error(404, "Message vocal introuvable.") else Reply(200, entry.media, entry.mime)

    private fun add(type: String, kind: String, user: User, text: String) =
        Entry(nextId++, type, kind, user, text).also { entries += it; it.revision = ++revision }

    private fun changed(entry: Entry): Reply {
        entry.revision = ++revision
        return json(JSONObject())
    }

    private fun find(ref: JSONObject) = find(ref.optString("type"), ref.optString("id"))
    private fun find(type: String, id: String) = entries.firstOrNull { it.type == type && it.id.toString() == id }
    private fun editUntil(entry: Entry): Instant = entry.created.plus(EDIT_WINDOW)
    fun peer(user: User) = users.first { it != user }

    private fun newSession(exchange: HttpExchange): Session {
        val agent = exchange.requestHeaders.getFirst("User-Agent").orEmpty()
        val device = agent.substringAfter("(", agent).substringBefore(")").ifBlank { "Navigateur" }
        return Session(nextSession++, randomToken(), device).also { sessions[it.token] = it }
    }

    private fun cookie(session: Session) = "$COOKIE=${session.token}; Path=/; HttpOnly; Max-Age=${SESSION_LIFETIME.seconds}"

    fun json(value: JSONObject, cookie: String? = null) =
        Reply(200, value.toString().toByteArray(), headers = cookie?.let { mapOf("Set-Cookie" to it) }.orEmpty())

    private fun redirect(location: String, cookie: String? = null) =
        Reply(303, headers = mapOf("Location" to location) + (cookie?.let { mapOf("Set-Cookie" to it) }.orEmpty()))

    fun error(status: Int, message: String) = Reply(status, JSONObject().put("error", message).toString().toByteArray())

    companion object {
        const val COOKIE = "velvet_session"
        const val RP_ID = "snaps.example"
        const val MEDIA_LIMIT = 20 * 1024 * 1024
        val LIFETIME: Duration = Duration.ofHours(24)
        val EDIT_WINDOW: Duration = Duration.ofMinutes(15)
        val SESSION_LIFETIME: Duration = Duration.ofDays(182)
        private val random = SecureRandom()

        fun randomToken() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        fun fields(text: String) = text.split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = VelvetServer(System.getProperty("velvet.port", "8080").toInt()).start()
            println("Velvet stand-in server on ${server.origin}")
            server.users.forEach { println("  user ${it.name} / password ${it.password}") }
            Thread.currentThread().join()
        }
    }
}
