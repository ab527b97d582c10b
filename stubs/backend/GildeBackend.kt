/*
 * A stand-in for the Supabase back end of the Gilde app, for the tests and the start command.
 *
 * It serves the parts of PostgREST (/rest/v1), auth (/auth/v1) and the edge functions
 * (/functions/v1) that the app calls, on 127.0.0.1, from in-memory tables. Every answer is computed
 * from those tables and the request; nothing is canned.
 *
 * Seed file (JSON):
 *   {"users": [{"id", "email", "email_confirmed": true|false, "provider": "email"|"google"|...}],
 *    "tables": {"table name": [rows]}}
 * E-mail OTP confirms an address; a provider sign-in (/authorize, the first seeded user of that
 * provider) keeps the seeded flag, so a seed can hold a signed-in user with an unconfirmed e-mail.
 * Tables the app reaches over /rest/v1 are listed in `keys` below; members, boncard_cards,
 * boncard_transactions, boncard_unlocks and fairgate_corrections are read only by the RPCs and the
 * function.
 */
package ch.gilde.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Every request is handled under one lock on this instance, so no two calls ever run at once. All
 * users, sessions and rows live only in memory and are never written back to the seed file. Access
 * and refresh tokens are random strings looked up in maps, not the signed JWTs that Supabase
 * issues, so a token means nothing outside this process.
 */
class GildeBackend(seed: File? = null, port: Int = 0) {
    /** The publishable key; every request must send it as `apikey`. */
    val key = "stub-publishable-key"

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it, "gilde-backend").apply { isDaemon = true } }
    private val random = SecureRandom()

    private val users = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, String>() // e-mail -> OTP not yet used
    private val outbox = mutableMapOf<String, String>() // e-mail -> last OTP sent
    private val grants = mutableMapOf<String, Grant>() // PKCE auth code -> grant
    private val sessions = mutableMapOf<String, Session>() // access token -> session
    private val refreshes = mutableMapOf<String, Session>() // refresh token -> session
    private val tables = mutableMapOf<String, List<JsonObject>>()

    private val id = listOf("id")
    private val keys = mapOf(
        "guest_restaurants" to id,
        "guest_favorites" to listOf("user_id", "restaurant_id"),
        "guest_memories" to listOf("user_id", "restaurant_id"),
        "guest_visits" to id,
        "guest_reviews" to id,
        "guest_inquiries" to id,
        "support_inquiries" to id,
        "guest_preferences" to listOf("user_id"),
        "gilde_friend_applications" to id,
        "gilde_content" to id,
        "gilde_shop_requests" to id,
        "members" to listOf("email"),
        "boncard_cards" to listOf("card_number"),
        "boncard_transactions" to id,
        "boncard_unlocks" to listOf("user_id", "wallet_card_id"),
        "fairgate_corrections" to id,
    )
    private val hidden = setOf("members", "boncard_cards", "boncard_transactions", "boncard_unlocks", "fairgate_corrections")
    private val readOnly = setOf("guest_restaurants", "gilde_content")
    private val anonymousReads = setOf("guest_restaurants", "guest_reviews")

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        seed?.let { load(Json.parseToJsonElement(it.readText()).jsonObject) }
        server.createContext("/") { handle(it) }
        server.executor = pool
    }

    fun start(): GildeBackend = apply { server.start() }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    /** The last e-mail OTP sent to [email], used or not. */
    @Synchronized fun lastCode(email: String): String? = outbox[email.trim().lowercase()]

    @Synchronized fun rows(table: String): List<JsonObject> = tables[table].orEmpty().toList()

    /** Stores [row] as is (id and created_at filled in when absent), replacing a row with the same key. */
    @Synchronized fun insert(table: String, row: JsonObject) {
        val rows = tables[table].orEmpty()
        val stamped = stamp(table, row, rows)
        val key = keys[table]
        tables[table] = rows.filterNot { key != null && sameKey(it, stamped, key) } + stamped
    }

    private fun load(root: JsonObject) {
        val at = now()
        root["users"]?.jsonArray?.forEach {
            val o = it.jsonObject
            val confirmed = if (o.text("email_confirmed") == "true") at else null
            val user = User(o.text("id")!!, o.text("email")!!.lowercase(), o.text("provider") ?: "email", confirmed, at)
            users[user.id] = user
        }
        root["tables"]?.jsonObject?.forEach { (table, rows) -> rows.jsonArray.forEach { insert(table, it.jsonObject) } }
    }

    // ---- HTTP ----

    private class User(val id: String, val email: String, val provider: String, var confirmedAt: String?, val createdAt: String) {
        var signedInAt: String? = null
    }

    private class Session(val user: User, val access: String, val refresh: String, val expiresAt: Long)
    private class Grant(val user: User, val challenge: String, val method: String)
    private class Reply(val status: Int, val body: JsonElement? = null, val location: String? = null)
    private class Fail(val status: Int, val body: JsonObject) : Exception(body.toString())

    private class Call(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath
        val query: List<Pair<String, String>> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val headers = ex.requestHeaders
        val text = ex.requestBody.readBytes().decodeToString()

        fun param(name: String): String? = query.firstOrNull { it.first == name }?.second
        fun header(name: String): String? = headers.getFirst(name)
        fun json(): JsonElement = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
        fun obj(): JsonObject = json() as? JsonObject ?: throw Fail(400, pgError("PGRST102", "Expected a JSON object"))

        private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex)
            synchronized(this) { route(call) }
        } catch (f: Fail) {
            Reply(f.status, f.body)
        } catch (e: SerializationException) {
            Reply(400, pgError("PGRST102", "Invalid JSON body: ${e.message}"))
        } catch (e: Exception) {
            Reply(500, pgError("XX000", e.toString()))
        }
        println("[backend] ${ex.requestMethod} ${ex.requestURI.path} -> ${reply.status}")
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            val bytes = reply.body.toString().encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        ex.close()
    }

    private fun route(c: Call): Reply {
        // The browser opens /authorize itself, so it carries no apikey header.
        val browser = c.method == "GET" && c.path == "/auth/v1/authorize"
        if (!browser && c.header("apikey") != key) {
            throw Fail(401, buildJsonObject { put("message", "Invalid API key"); put("hint", "Send the publishable key as apikey.") })
        }
        val p = c.path
        return when {
            p.startsWith("/auth/v1/") -> auth(c, p.removePrefix("/auth/v1/"))
            p.startsWith("/rest/v1/rpc/") && c.method == "POST" -> rpc(c, p.removePrefix("/rest/v1/rpc/"))
            p.startsWith("/rest/v1/") -> rest(c, p.removePrefix("/rest/v1/"))
            p == "/functions/v1/boncard-verify-card" && c.method == "POST" -> {
                val user = requester(c) ?: throw Fail(401, buildJsonObject { put("code", 401); put("message", "Missing authorization header") })
                Reply(200, unlock(user, c.obj()))
            }
            else -> notFound(c)
        }
    }

    private fun notFound(c: Call): Nothing =
        throw Fail(404, buildJsonObject { put("code", 404); put("message", "No route for ${c.method} ${c.path}") })

    // ---- auth ----

    private fun auth(c: Call, op: String): Reply = when {
        op == "otp" && c.method == "POST" -> sendOtp(c.obj())
        op == "verify" && c.method == "POST" -> verify(c.obj())
        op == "authorize" && c.method == "GET" -> authorize(c)
        op == "token" && c.method == "POST" -> when (c.param("grant_type")) {
            "pkce" -> exchange(c.obj())
            "refresh_token" -> refresh(c.obj())
            else -> throw authFail(400, "validation_failed", "unsupported grant_type")
        }
        op == "user" && c.method == "GET" -> Reply(200, userJson(currentSession(c).user))
        op == "logout" && c.method == "POST" -> {
            val session = currentSession(c)
            // Without scope=global, only the calling session ends, and its access token is refused
            // at once. Supabase's default scope is global, and its JWTs stay usable until they
            // expire.
            val ended = if (c.param("scope") == "global") sessions.values.filter { it.user === session.user } else listOf(session)
            ended.forEach { sessions.remove(it.access); refreshes.remove(it.refresh) }
            Reply(204)
        }
        else -> notFound(c)
    }

    private fun sendOtp(body: JsonObject): Reply {
        val email = body.text("email")?.trim()?.lowercase()?.takeIf { '@' in it }
            ?: throw authFail(400, "validation_failed", "An e-mail address is required")
        if (userByEmail(email) == null) {
            if (body.text("create_user") == "false") throw authFail(422, "otp_disabled", "Signups not allowed for otp")
            val user = User(UUID.randomUUID().toString(), email, "email", null, now())
            users[user.id] = user
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        // Each new code replaces the unused one for that address. A code then stays valid until a
        // matching verify, with no expiry time as Supabase sets.
        codes[email] = code
        outbox[email] = code
        println("[backend] code for $email: $code")
        return Reply(200, JsonObject(emptyMap()))
    }

    /** Type "email" verifies a confirmed address, type "signup" a new one; a refused try keeps the code. */
    private fun verify(body: JsonObject): Reply {
        val type = body.text("type")
        if (type != "email" && type != "signup") throw authFail(400, "validation_failed", "Unsupported verification type")
        val email = body.text("email")?.trim()?.lowercase()
        val user = email?.let(::userByEmail)
        val token = body.text("token")?.trim()
        if (user == null || token == null || codes[email] != token || (type == "signup") != (user.confirmedAt == null)) {
            throw authFail(403, "otp_expired", "Token has expired or is invalid")
        }
        codes.remove(email)
        user.confirmedAt = user.confirmedAt ?: now()
        return Reply(200, newSession(user))
    }

    private fun authorize(c: Call): Reply {
        val provider = c.param("provider")
        // No provider page is shown: the reply redirects straight back to redirect_to with a code,
        // and redirect_to is not checked against an allow list as Supabase does.
        val user = users.values.firstOrNull { it.provider == provider && provider != "email" }
            ?: throw authFail(400, "validation_failed", "Unsupported provider: provider is not enabled")
        val redirect = c.param("redirect_to") ?: throw authFail(400, "validation_failed", "redirect_to is required")
        val challenge = c.param("code_challenge") ?: throw authFail(400, "validation_failed", "code_challenge is required")
        val method = c.param("code_challenge_method")?.lowercase() ?: "plain"
        if (method != "s256" && method != "plain") throw authFail(400, "validation_failed", "Unsupported code_challenge_method")
        val code = UUID.randomUUID().toString()
        grants[code] = Grant(user, challenge, method)
        return Reply(302, location = redirect + (if ('?' in redirect) "&" else "?") + "code=" + code)
    }

    private fun exchange(body: JsonObject): Reply {
        val code = body.text("auth_code")
        val grant = code?.let { grants[it] } ?: throw authFail(400, "flow_state_not_found", "invalid flow state, no valid flow state found")
        val verifier = body.text("code_verifier").orEmpty()
        val derived = if (grant.method == "s256") {
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        } else verifier
        if (verifier.isEmpty() || derived != grant.challenge) {
            throw authFail(400, "bad_code_verifier", "code challenge does not match previously saved code verifier")
        }
        grants.remove(code)
        return Reply(200, newSession(grant.user))
    }

    private fun refresh(body: JsonObject): Reply {
        val old = body.text("refresh_token")?.let { refreshes.remove(it) }
            ?: throw authFail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        // The refresh token is spent and the old access token is refused from now on, whereas a
        // Supabase JWT stays valid until its own expiry.
        sessions.remove(old.access)
        return Reply(200, newSession(old.user))
    }

    private fun newSession(user: User): JsonObject {
        val session = Session(user, token(), token(), Instant.now().epochSecond + 3600)
        sessions[session.access] = session
        refreshes[session.refresh] = session
        user.signedInAt = now()
        return buildJsonObject {
            put("access_token", session.access)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("expires_at", session.expiresAt)
            put("refresh_token", session.refresh)
            put("user", userJson(user))
        }
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", u.email)
        put("phone", "")
        u.confirmedAt?.let { put("email_confirmed_at", it); put("confirmed_at", it) }
        u.signedInAt?.let { put("last_sign_in_at", it) }
        put("created_at", u.createdAt)
        put("updated_at", u.signedInAt ?: u.createdAt)
        putJsonObject("app_metadata") { put("provider", u.provider); putJsonArray("providers") { add(u.provider) } }
        putJsonObject("user_metadata") {}
        putJsonArray("identities") {
            addJsonObject {
                put("id", u.id)
                put("identity_id", u.id)
                put("user_id", u.id)
                put("provider", u.provider)
                putJsonObject("identity_data") { put("sub", u.id); put("email", u.email) }
                put("created_at", u.createdAt)
                put("updated_at", u.createdAt)
            }
        }
        put("is_anonymous", false)
    }

    private fun currentSession(c: Call): Session =
        bearer(c)?.let(::liveSession) ?: throw authFail(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")

    private fun bearer(c: Call): String? = c.header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it != key }
    private fun liveSession(token: String): Session? = sessions[token]?.takeIf { it.expiresAt > Instant.now().epochSecond }

    /** The signed-in user of a request, null for the publishable key; an unknown or ended token is refused. */
    private fun requester(c: Call): User? {
        val token = bearer(c) ?: return null
        return liveSession(token)?.user ?: throw Fail(401, pgError("PGRST301", "JWT expired or invalid"))
    }

    private fun userByEmail(email: String) = users.values.firstOrNull { it.email == email }
    private fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun authFail(status: Int, code: String, msg: String) =
        Fail(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", msg) })

    // ---- PostgREST tables ----

    private fun rest(c: Call, table: String): Reply {
        if (table !in keys || table in hidden) {
            throw Fail(404, pgError("PGRST205", "Could not find the table 'public.$table' in the schema cache"))
        }
        val user = requester(c)
        if (user == null && (c.method != "GET" || table !in anonymousReads)) throw Fail(401, pgError("42501", "permission denied for table $table"))
        // PATCH, PUT and the other methods PostgREST supports are refused here with 405, so
        // changing a row has to go through an upsert POST.
        return when (c.method) {
            "GET" -> select(c, table, user)
            "POST" -> write(c, table, user!!)
            "DELETE" -> delete(c, table, user!!)
            else -> throw Fail(405, pgError("PGRST117", "Unsupported HTTP method: ${c.method}"))
        }
    }

    private fun visible(table: String, row: JsonObject, user: User?): Boolean = when (table) {
        "guest_restaurants" -> true
        "gilde_content" -> user != null
        "guest_reviews" -> row.text("status") == "published" || (user != null && row.text("user_id") == user.id)
        else -> user != null && row.text("user_id") == user.id
    }

    private fun select(c: Call, table: String, user: User?): Reply {
        // Query parameters such as order, limit or offset are not set apart from filters, so they
        // fail the eq. check with 400, where PostgREST would sort or page.
        val filters = filters(c)
        // Columns are picked by name only. A name missing from a row comes back as null instead of
        // the error PostgREST gives for an unknown column, and embedded resources, aliases and
        // casts in select are not parsed.
        val columns = c.param("select")?.takeIf { it != "*" }?.split(',')?.map { it.trim() }
        val found = tables[table].orEmpty().filter { visible(table, it, user) && matches(it, filters) }
        return Reply(200, JsonArray(found.map { row -> if (columns == null) row else JsonObject(columns.associateWith { row[it] ?: JsonNull }) }))
    }

    /** Insert, or upsert with Prefer resolution=merge-duplicates / ignore-duplicates; all rows or none. */
    private fun write(c: Call, table: String, user: User): Reply {
        if (table in readOnly) throw rls(table)
        val prefer = c.header("Prefer").orEmpty()
        val columns = c.param("columns")?.split(',')?.map { it.trim().trim('"') }
        val conflict = c.param("on_conflict")?.split(',')?.map { it.trim() } ?: keys.getValue(table)
        val body = c.json()
        val input = (body as? JsonArray ?: JsonArray(listOf(body))).map {
            val row = it as? JsonObject ?: throw Fail(400, pgError("PGRST102", "Expected JSON objects"))
            if (columns == null) row else JsonObject(row.filterKeys { k -> k in columns })
        }
        val work = tables[table].orEmpty().toMutableList()
        val written = mutableListOf<JsonObject>()
        for (given in input) {
            if (given.text("user_id") != user.id) throw rls(table)
            val row = when (table) {
                "guest_reviews" -> checkReview(given, user, work)
                "gilde_friend_applications" -> JsonObject(given + ("status" to JsonPrimitive("submitted")))
                else -> given
            }
            val at = if (conflict.all { row.text(it) != null }) work.indexOfFirst { sameKey(it, row, conflict) } else -1
            when {
                at < 0 -> stamp(table, row, work).also { work += it; written += it }
                "merge-duplicates" in prefer -> {
                    if (work[at].text("user_id") != user.id) throw rls(table)
                    work[at] = JsonObject(work[at] + row)
                    written += work[at]
                }
                "ignore-duplicates" in prefer -> Unit
                else -> throw Fail(409, pgError("23505", "duplicate key value violates unique constraint \"${table}_pkey\""))
            }
        }
        tables[table] = work
        return if ("return=representation" in prefer) Reply(201, JsonArray(written)) else Reply(201)
    }

    private fun checkReview(row: JsonObject, user: User, rows: List<JsonObject>): JsonObject {
        if (user.confirmedAt == null) throw rls("guest_reviews")
        val restaurant = row.text("restaurant_id")
        if (rows.any { it.text("user_id") == user.id && it.text("restaurant_id") == restaurant && it.text("status") == "pending" }) {
            throw Fail(400, pgError("P0001", "pending_review: a review of this restaurant is waiting for moderation"))
        }
        return JsonObject(row + ("status" to JsonPrimitive("pending")))
    }

    private fun delete(c: Call, table: String, user: User): Reply {
        if (table in readOnly) throw rls(table)
        val filters = filters(c)
        val rows = tables[table].orEmpty()
        val hit = rows.filter { matches(it, filters) }
        // Postgres row-level security would quietly skip other users' rows. Here, a single such
        // row among the matches fails the whole delete with 403.
        if (hit.any { it.text("user_id") != user.id }) throw rls(table)
        tables[table] = rows.filterNot { matches(it, filters) }
        return if ("return=representation" in c.header("Prefer").orEmpty()) Reply(200, JsonArray(hit)) else Reply(204)
    }

    /** Only `col=eq.value` filters are understood; anything else is refused rather than ignored. */
    private fun filters(c: Call): List<Pair<String, String>> = c.query.filter { it.first !in setOf("select", "columns", "on_conflict") }.map { (col, v) ->
        if (!v.startsWith("eq.")) throw Fail(400, pgError("PGRST100", "Unsupported filter $col=$v"))
        col to v.removePrefix("eq.")
    }

    private fun matches(row: JsonObject, filters: List<Pair<String, String>>) = filters.all { (col, v) -> row.text(col) == v }
    private fun sameKey(a: JsonObject, b: JsonObject, key: List<String>) = key.all { a.text(it) != null && a.text(it) == b.text(it) }

    private fun stamp(table: String, row: JsonObject, rows: List<JsonObject>): JsonObject {
        val out = row.toMutableMap()
        if (keys[table] == id && row.text("id") == null) {
            // A new id is one above the largest numeric id present, and non-numeric ids are left
            // out of that count. So after the top row is deleted, its id is handed out again,
            // unlike with a Postgres sequence.
            out["id"] = JsonPrimitive((rows.mapNotNull { it.text("id")?.toLongOrNull() }.maxOrNull() ?: 0L) + 1)
        }
        if (row.text("created_at") == null) out["created_at"] = JsonPrimitive(now())
        return JsonObject(out)
    }

    private fun rls(table: String) = Fail(403, pgError("42501", "new row violates row-level security policy for table \"$table\""))

    // ---- RPCs ----

    private fun rpc(c: Call, name: String): Reply {
        val args = c.obj()
        val user = requester(c)
        if (name == "gilde_favorite_count") {
            val restaurant = arg(args, name, "p_restaurant_id")
            return Reply(200, JsonPrimitive(tables["guest_favorites"].orEmpty().count { it.text("restaurant_id") == restaurant }))
        }
        if (user == null) throw Fail(401, pgError("42501", "permission denied for function $name"))
        val result: JsonElement = when (name) {
            "gilde_email_confirmed" -> JsonPrimitive(user.confirmedAt != null)
            "gilde_member_access" -> memberAccess(user)
            "fairgate_my_corrections" -> JsonArray(
                tables["fairgate_corrections"].orEmpty().filter { it.text("user_id") == user.id }.reversed().map(::correctionJson)
            )
            "fairgate_submit_correction" -> submitCorrection(user, args)
            "boncard_card_history" -> cardHistory(user, args)
            "boncard_request_card_history" -> unlock(user, args)
            else -> throw Fail(404, pgError("PGRST202", "Could not find the function public.$name in the schema cache"))
        }
        return Reply(200, result)
    }

    private fun arg(args: JsonObject, function: String, name: String): String =
        args.text(name) ?: throw Fail(400, pgError("PGRST202", "Could not find the function public.$function with parameter $name"))

    private fun member(user: User) = tables["members"].orEmpty().firstOrNull { it.text("email").equals(user.email, ignoreCase = true) }
    private fun linkedMember(user: User) = member(user)?.takeIf { it.text("linked") != "false" }

    private fun memberAccess(user: User): JsonElement {
        val m = member(user) ?: return JsonNull
        val linked = linkedMember(user)
        return buildJsonObject {
            put("eligible", true)
            put("source", "fairgate")
            put("profile", linked?.let {
                buildJsonObject {
                    put("firstName", it.text("first_name"))
                    put("lastName", it.text("last_name"))
                    put("membership", it.text("membership"))
                    put("claimedAt", it.text("claimed_at") ?: m.text("created_at"))
                    put("fetchedAt", now())
                }
            } ?: JsonNull)
        }
    }

    private fun submitCorrection(user: User, args: JsonObject): JsonObject {
        val field = args.text("requested_field").orEmpty()
        val value = args.text("proposed_value").orEmpty()
        if (field.isBlank() || value.isBlank()) throw raise("invalid_correction: a field and a proposed value are required")
        if (linkedMember(user) == null) throw raise("not_member: only linked members can submit corrections")
        val rows = tables["fairgate_corrections"].orEmpty()
        if (rows.any { it.text("user_id") == user.id && it.text("field") == field && it.text("status") == "pending" }) {
            throw raise("pending_correction: this field already has a correction waiting for review")
        }
        val row = stamp("fairgate_corrections", buildJsonObject {
            put("user_id", user.id)
            put("field", field)
            put("proposed_value", value)
            put("note", args.text("request_reason").orEmpty())
            put("status", "pending")
        }, rows)
        tables["fairgate_corrections"] = rows + row
        return correctionJson(row)
    }

    private fun correctionJson(row: JsonObject) = buildJsonObject {
        put("id", row.text("id"))
        put("field", row.text("field"))
        put("proposedValue", row.text("proposed_value"))
        put("note", row.text("note"))
        put("status", row.text("status"))
        put("createdAt", row.text("created_at"))
    }

    /** Checks a card for the user's wallet card: right CVC verified, wrong CVC rejected, unknown number pending. */
    private fun unlock(user: User, args: JsonObject): JsonObject {
        val wallet = arg(args, "boncard_request_card_history", "p_wallet_card_id")
        val number = arg(args, "boncard_request_card_history", "p_card_number").filter { it.isDigit() }
        val cvc = arg(args, "boncard_request_card_history", "p_cvc").trim()
        val card = tables["boncard_cards"].orEmpty().firstOrNull { it.text("card_number") == number }
        val status = when {
            card == null -> "pending"
            card.text("cvc") == cvc -> "verified"
            else -> "rejected"
        }
        insert("boncard_unlocks", buildJsonObject {
            put("user_id", user.id)
            put("wallet_card_id", wallet)
            put("card_number", number)
            put("status", status)
        })
        return buildJsonObject { put("status", status) }
    }

    private fun cardHistory(user: User, args: JsonObject): JsonObject {
        val wallet = arg(args, "boncard_card_history", "p_wallet_card_id")
        val offset = (args.text("p_offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val unlock = tables["boncard_unlocks"].orEmpty().firstOrNull { it.text("user_id") == user.id && it.text("wallet_card_id") == wallet }
        val status = unlock?.text("status") ?: "not_requested"
        val all = if (status != "verified") emptyList() else {
            tables["boncard_transactions"].orEmpty().filter { it.text("card_number") == unlock?.text("card_number") }.sortedByDescending { it.text("occurred_at") }
        }
        val page = all.drop(offset).take(10)
        return buildJsonObject {
            put("status", status)
            putJsonArray("entries") {
                page.forEach {
                    addJsonObject {
                        put("id", it.text("id"))
                        put("occurred_at", it.text("occurred_at"))
                        put("amount_cents", it["amount_cents"] ?: JsonPrimitive(0))
                        put("restaurant", it.text("restaurant").orEmpty())
                        put("restaurant_id", it["restaurant_id"] ?: JsonNull)
                    }
                }
            }
            put("has_more", offset + page.size < all.size)
        }
    }

    private fun raise(message: String) = Fail(400, pgError("P0001", message))
}

private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

private fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

private fun pgError(code: String, message: String) = buildJsonObject {
    put("code", code)
    put("message", message)
    put("details", JsonNull)
    put("hint", JsonNull)
}

/** Starts the back end on GILDE_BACKEND_PORT (default 54321) with stubs/backend/seed.json and runs until killed. */
fun main() {
    val port = (System.getProperty("GILDE_BACKEND_PORT") ?: System.getenv("GILDE_BACKEND_PORT"))?.toInt() ?: 54321
    val seed = File(System.getProperty("GILDE_BACKEND_SEED") ?: System.getenv("GILDE_BACKEND_SEED") ?: "stubs/backend/seed.json")
    val backend = GildeBackend(seed, port).start()
    println("[backend] url ${backend.url}")
    println("[backend] key ${backend.key}")
    Thread.currentThread().join()
}
