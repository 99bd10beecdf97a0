// Stand-in for the app's own backend and the outside HTTP services that it calls (the GIF service,
// the translation service, DNS-over-HTTPS), none of which can be had here. One small HTTP server on
// this machine (the JDK's com.sun.net.httpserver) serves the paths of the app's Retrofit interfaces
// under the base URLs of AppConfiguration.Api: start() binds a free local port and points the system
// property "app.api.url" at it; the outside hosts are paths under that same address
// (AppConfiguration.Api.outsideUrl). It keeps what it is sent (to-do folders and tasks, synced
// settings, check-ins, push tokens) in memory per account and answers from it; GIF searches answer
// from gifs.json beside this file, filtered by the query; translations and AI answers are plain
// answers computed from the input, within the AI economy that it publishes (aiRequest). Accounts
// answer as having no purchase: nothing but a test's own call (grantPremium) makes one paid.
// reset() forgets everything.
package server

import com.google.common.hash.BloomFilter
import com.google.common.hash.Funnels
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object BackendServer {

    const val API_URL_PROPERTY = "app.api.url"

    /** JSON as the app's Retrofit converter reads it. */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; encodeDefaults = true }

    private var http: HttpServer? = null
    private val routes = mutableListOf<Route>()

    @Volatile
    private var state = State()

    /** The address that the app's base URLs point at, "http://127.0.0.1:<port>/". */
    @JvmStatic
    val baseUrl: String
        get() = "http://127.0.0.1:${http?.address?.port ?: 0}/"

    /**
     * Starts the server once per process on a free local port and points "app.api.url" at it.
     * A second call leaves the running server as it is.
     */
    @JvmStatic
    @Synchronized
    fun start(): String {
        if (http == null) {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange -> serve(exchange) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-server").apply { isDaemon = true } }
            server.start()
            http = server
        }
        System.setProperty(API_URL_PROPERTY, baseUrl)
        System.setProperty("app.dc.address", "127.0.0.1")
        System.setProperty(NodeRecords.SIGNING_KEYS_PROPERTY, NodeRecords.publicKeyHex)
        return baseUrl
    }

    /** Forgets every account's data. */
    @JvmStatic
    fun reset() {
        state = State()
    }

    /** A test's own Remote Config value, as a console would publish it, served until reset(). */
    @JvmStatic
    fun publishRemoteConfig(key: String, value: String) {
        state.firebaseParams[key] = JsonPrimitive(value)
    }

    /** A news post, as the app's console would publish it, served until reset(). */
    @JvmStatic
    fun publishNews(id: Long, post: String, button: String? = null) {
        state.news += mapOf("id" to id, "date" to System.currentTimeMillis() / 1000 + state.news.size, "post" to post, "primaryButton" to button?.let { mapOf("text" to it) })
    }

    /** A new build of the app, as a release publishes it: checkAppUpdate offers it to older versions until reset(). */
    @JvmStatic
    fun publishAppUpdate(versionName: String, forceRequired: Boolean) {
        state.latestApp = versionName to forceRequired
    }

    /** A test's own purchase: the account's premium status answers paid until reset(). */
    @JvmStatic
    fun grantPremium(uid: Long) {
        state.account(uid.toString()).premium = true
    }

    /** What the app reported on each own ad served (its loads, renders, shows and clicks), as an ads console lists it. */
    @JvmStatic
    fun adReports(): Map<String, List<String>> = state.adViews.mapValues { it.value.toList() }

    /** The AI credits that the account earned, as its balance answers them. */
    @JvmStatic
    fun aiCredits(uid: Long): Double = state.account(uid.toString()).aiCredits

    /** The AI bot's answer to a text sent to [username] in the messenger: null unless the remote config names that bot. */
    @JvmStatic
    fun aiBotAnswer(username: String?, text: String): String? =
        if (username != null && username == state.firebaseParams["ai_chat_bot_username"]?.content) answer(text, AiChat()) else null

    // ---------------------------------------------------------------------------------------
    // Plumbing

    private class Call(
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val params: Map<String, String>,
        private val raw: String,
    ) {
        val body: JsonObject by lazy {
            runCatching { json.parseToJsonElement(raw).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        }
        val bodyElement: JsonElement? by lazy { runCatching { json.parseToJsonElement(raw) }.getOrNull() }

        fun header(name: String): String? = headers[name.lowercase()]

        val bearer: String? get() = header("authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

        /** The account: the to-do client's x-uid, the user of a valid bearer token, else the device. */
        val uid: String
            get() = header("x-uid")
                ?: bearer?.let { jwtUser(it) }
                ?: header("x-device-id")
                ?: "0"

        val account: Account get() = state.account(uid)
    }

    private class Reply(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, pattern: String, val handle: (Call) -> Any?) {
        val parts = pattern.trim('/').split('/')

        fun match(method: String, path: String): Map<String, String>? {
            if (method != this.method) return null
            val segments = path.trim('/').split('/')
            if (segments.size != parts.size) return null
            val params = HashMap<String, String>()
            for (i in parts.indices) {
                val part = parts[i]
                when {
                    part.startsWith("{") -> params[part.trim('{', '}')] = URLDecoder.decode(segments[i], "UTF-8")
                    part != segments[i] -> return null
                }
            }
            return params
        }
    }

    /** A refusal: its code, and its message for the user (by default the code in words, "ERR_FOLDER_NOT_FOUND": "Folder not found"). */
    private class Failure(val code: String, message: String? = null) :
        RuntimeException(message ?: code.removePrefix("ERR_").replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() })

    private fun route(method: String, pattern: String, handle: (Call) -> Any?) {
        routes += Route(method, pattern, handle)
    }

    /**
     * A backend method: its answer goes out in the envelope that ApiBaseResponse reads. A bearer
     * token that is not valid (expired, or not signed here) is refused, except by the auth calls.
     */
    private fun api(method: String, path: String, handle: (Call) -> Any?) = route(method, "api/$path") { call ->
        try {
            val bearer = call.bearer
            if (bearer != null && !path.startsWith("auth/") && jwtUser(bearer) == null) {
                throw Failure(if (jwtUser(bearer, checkExpiry = false) != null) "JWT_EXPIRED" else "JWT_VALIDATION_FAILED")
            }
            envelope(true, toJson(handle(call)))
        } catch (failure: Failure) {
            JsonObject(mapOf("success" to JsonPrimitive(false), "status" to JsonPrimitive("ERROR"),
                "code" to JsonPrimitive(failure.code), "message" to JsonPrimitive(failure.message)))
        }
    }

    private fun envelope(success: Boolean, payload: JsonElement): JsonObject = JsonObject(mapOf(
        "success" to JsonPrimitive(success),
        "status" to JsonPrimitive(if (success) "SUCCESS" else "ERROR"),
        "payload" to payload,
    ))

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val path = uri.rawPath.trim('/')
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val method = if (exchange.requestMethod == "HEAD") "GET" else exchange.requestMethod
            var answer: Reply? = null
            for (route in routes) {
                val params = route.match(method, path) ?: continue
                // One call at a time: the state is plain collections.
                answer = toReply(synchronized(this) { route.handle(Call(query, headers, params, raw)) })
                break
            }
            answer ?: Reply(404, "application/json", """{"success":false,"code":"NOT_FOUND"}""".toByteArray())
        } catch (e: Exception) {
            Reply(500, "application/json",
                """{"success":false,"code":"UNKNOWN_SERVER_ERROR","message":${JsonPrimitive(e.toString())}}""".toByteArray())
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        if (exchange.requestMethod == "HEAD" || reply.status == 204 || reply.status in 300..399) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            exchange.responseBody.use { it.write(reply.bytes) }
        }
        exchange.close()
    }

    private fun toReply(answer: Any?): Reply = when (answer) {
        is Reply -> answer
        is ByteArray -> Reply(200, "application/octet-stream", answer)
        else -> Reply(200, "application/json", json.encodeToString(JsonElement.serializer(), toJson(answer)).toByteArray())
    }

    /** Kotlin values (maps, lists, strings, numbers, JSON) as JSON. */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        // A Unit payload: the converter reads Unit from an empty object.
        Unit -> JsonObject(emptyMap())
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    private fun Map<String, JsonElement>.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.strings(key: String): List<String> =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    private fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject =
        JsonObject(this + pairs.associate { it.first to toJson(it.second) })

    // ---------------------------------------------------------------------------------------
    // State

    private val ids = AtomicLong(1000)
    private fun newId(prefix: String) = "$prefix${ids.incrementAndGet()}"

    private class State {
        val accounts = ConcurrentHashMap<String, Account>()
        /** Access tokens issued, with their account. */
        val tokens = ConcurrentHashMap<String, String>()
        /** Refresh tokens issued, with their account. */
        val refreshTokens = ConcurrentHashMap<String, String>()
        /** To-do folders of every account, shared through invite links. */
        val folders = LinkedHashMap<String, Folder>()
        /** Invite link id to folder id. */
        val invites = HashMap<String, String>()
        /** AI chats by id; answers by id, with their status and text. */
        val aiChats = HashMap<String, AiChat>()
        val aiAnswers = HashMap<String, Pair<String, String>>()
        /** The own config server's parameters, and when they were set. */
        val configParams = LinkedHashMap<String, JsonPrimitive>()
        /** Firebase Remote Config's values, as strings: the app's bots, users of the messenger's data file, and its features switched on. */
        val firebaseParams = linkedMapOf(
            "ai_chat_bot_username" to JsonPrimitive("acme_ai_bot"),
            "auth_bot_username" to JsonPrimitive("acme_auth_bot"),
            "news_bot_username" to JsonPrimitive("acme_news_bot"),
            "premium_bot_username" to JsonPrimitive("acme_premium_bot"),
            "wallet_bot_username" to JsonPrimitive("acme_pay_helper"),
            "ads_bot_username" to JsonPrimitive("acme_pay_helper"),
            "android_auto_auth_enabled_v2" to JsonPrimitive("true"),
            "android_todo_enabled" to JsonPrimitive("true"),
            "android_miniapps_catalog_enabled" to JsonPrimitive("true"),
            "android_text_to_speech_enabled" to JsonPrimitive("true"),
            "android_ime_shop_enabled" to JsonPrimitive("true"),
            "android_ime_lite_enabled" to JsonPrimitive("true"),
            "android_stable_connection_enabled_v2" to JsonPrimitive("true"),
            "android_invite_friend_enabled" to JsonPrimitive("true"),
            "android_telegram_links_enabled" to JsonPrimitive("true"),
            "android_interstitial_ad_enabled" to JsonPrimitive("true"),
            "android_app_open_ad_enabled" to JsonPrimitive("true"),
            "android_channel_open_ad_enabled" to JsonPrimitive("true"),
            "android_ad_video_overlay_enabled" to JsonPrimitive("true"),
            "game_bot_username" to JsonPrimitive("acme_game_bot"),
            "game_bot_link" to JsonPrimitive("https://t.me/acme_game_bot/play"),
        )
        val started = System.currentTimeMillis()
        /** Posts promoted through the ads platform, by id: their chat's title and their text. */
        val promoted = LinkedHashMap<String, Pair<String, String>>()
        /** Own ads shown, by view key, with what was reported on them. */
        val adViews = HashMap<String, MutableList<String>>()
        /** Push tokens of devices, and the allowance tokens issued to accounts. */
        val pushTokens = HashMap<String, PushToken>()
        val pushAllowances = HashMap<String, String>()
        /** Referral codes to the account that owns them. */
        val referralCodes = HashMap<String, String>()
        /** Visits to issued links: the code and the visitor's device. */
        val linkVisits = mutableListOf<Pair<String, List<Any?>>>()
        /** The newest build published, and whether it is a forced update. */
        var latestApp: Pair<String, Boolean>? = null
        /** Signed public node records handed out beside the one of this server's own address (NodeRecords). */
        val nodeRecords = mutableListOf<String>()
        /** Profile marks that accounts set, by user id. */
        val profileMarks = ConcurrentHashMap<Long, JsonObject>()
        /** Klipy recents per customer, newest first. */
        val recentGifs = HashMap<String, MutableList<String>>()
        /** News posts published, as the news route serves them. */
        val news = mutableListOf<Map<String, Any?>>()

        fun account(uid: String): Account = accounts.getOrPut(uid) { Account(uid) }
    }

    private class Account(val uid: String) {
        var premium = false
        /** When the demo premium, earned by an ad, ends (0: never claimed). */
        var demoUntil = 0L
        var syncToken: String? = null
        val hiddenSmartFolders = LinkedHashSet<String>()
        var folderOrder = listOf<String>()
        /** Tasks in the account's inbox (tasks of no folder), in order. */
        val tasks = LinkedHashMap<String, JsonObject>()
        /** Synced settings: the last state applied, by key. */
        val syncState = LinkedHashMap<String, JsonElement>()
        var syncHash = 0L
        /** Daily check-in: the day of the cycle, its views, the last day completed. */
        var checkInDay = 1
        var viewsToday = 0
        var viewsDate: LocalDate? = null
        var lastCompleted: LocalDate? = null
        var nextViewAt = 0L
        var dayShift = 0L
        var specialReward: Int? = null
        var specialClaimed = false
        /** Rewards earned: check-in days, special rewards, AI credits. */
        var balance = 0L
        var aiCredits = 0.0
        /** The day of aiRequests (each AI feature's requests answered) and of the premium's daily free credits spent. */
        var aiDay: LocalDate? = null
        val aiRequests = HashMap<String, Int>()
        var aiFreeSpent = 0.0
        var rewardedGameAds = 0
        val adViewIds = HashSet<String>()
        var voice: String? = null
        var vibe: String? = null
        var invitedBy: String? = null
        val reports = mutableListOf<JsonObject>()
    }

    private class AiChat {
        var history: JsonObject? = null
        val messages = mutableListOf<String>()
    }

    private class PushToken {
        val accounts = LinkedHashSet<String>()
        var language: String? = null
    }

    private class Folder(val id: String, var name: String, val createdBy: String) {
        val participants = LinkedHashSet<String>().apply { add(createdBy) }
        val tasks = LinkedHashMap<String, JsonObject>()
        val inviteLinks = LinkedHashMap<String, String>()
    }

    init {
        todoRoutes()
        ownRoutes()
        accountRoutes()
        adRoutes()
        checkInRoutes()
        aiRoutes()
        outsideRoutes()
    }

    // ---------------------------------------------------------------------------------------
    // To-do (ToDoApi, through the to-do client: x-uid, x-device-id, x-sync-token)

    private const val TASK_LIMIT = 1000
    private const val FOLDER_LIMIT = 100

    private fun folderJson(folder: Folder?, smart: String?, uid: String): JsonObject {
        val tasks = when {
            folder != null -> folder.tasks.size
            else -> smartTasks(state.account(uid), smart.orEmpty(), 0).size
        }
        return JsonObject(mapOf(
            "folderId" to toJson(folder?.id),
            "smartFolder" to toJson(smart),
            "name" to toJson(folder?.name ?: smart.orEmpty()),
            "isOwn" to JsonPrimitive(folder == null || folder.createdBy == uid),
            "createdBy" to toJson(folder?.createdBy ?: uid),
            "totalTasks" to JsonPrimitive(tasks),
            "inviteLinks" to toJson(folder?.inviteLinks?.map { mapOf("id" to it.key, "url" to it.value) }.orEmpty()),
        ))
    }

    private fun visibleFolders(uid: String): List<Folder> {
        val account = state.account(uid)
        val own = state.folders.values.filter { uid in it.participants }
        return own.sortedBy { folder -> account.folderOrder.indexOf(folder.id).let { if (it < 0) Int.MAX_VALUE else it } }
    }

    private fun folderOf(call: Call, id: String?): Folder {
        val folder = id?.let { state.folders[it] }
        if (folder == null || call.uid !in folder.participants) throw Failure("ERR_FOLDER_NOT_FOUND")
        return folder
    }

    /** Tasks of a smart folder: the inbox holds the account's own tasks, today those dated today. */
    private fun smartTasks(account: Account, smart: String, offsetHours: Int): List<JsonObject> {
        val today = LocalDate.now(ZoneOffset.ofHours(offsetHours.coerceIn(-18, 18))).toString()
        return when (smart.uppercase()) {
            "INBOX" -> account.tasks.values.toList()
            "TODAY" -> (account.tasks.values + visibleFolders(account.uid).flatMap { it.tasks.values })
                .filter { it.str("date") == today }
            else -> emptyList()
        }
    }

    /** Every task the account can see, with the map that holds it. */
    private fun allTasks(uid: String): List<Pair<JsonObject, MutableMap<String, JsonObject>>> =
        state.account(uid).tasks.let { inbox -> inbox.values.map { it to inbox } } +
            visibleFolders(uid).flatMap { folder -> folder.tasks.values.map { it to folder.tasks } }

    private fun taskOf(call: Call, id: String?): Pair<JsonObject, MutableMap<String, JsonObject>> =
        allTasks(call.uid).firstOrNull { it.first.str("id") == id } ?: throw Failure("ERR_VALIDATION_FAILED", "task not found")

    private fun taskFields(body: JsonObject): Map<String, JsonElement> =
        body.filterKeys { it in setOf("name", "description", "date", "time", "reminder", "priority", "repeat") }
            .filterValues { it !is JsonNull }
            .let { fields -> fields + ("isRepeatActive" to JsonPrimitive(fields.str("repeat").let { it != null && it != "NONE" })) }

    /** Page [page] (from 1) of [limit] tasks. */
    private fun tasksPage(tasks: List<JsonObject>, page: Int, limit: Int): Map<String, Any?> {
        val size = limit.coerceAtLeast(1)
        val number = page.coerceAtLeast(1)
        return mapOf(
            "tasks" to tasks.drop((number - 1) * size).take(size),
            "page" to number,
            "pageSize" to size,
            "total" to tasks.size,
            "totalPages" to (tasks.size + size - 1) / size,
        )
    }

    private val PRIORITIES = listOf("HIGH", "MEDIUM", "LOW", "NONE")

    /** Tasks in the order that ToDoSortOption's raw name asks for; CUSTOM (or none) keeps the stored order. */
    private fun sorted(tasks: List<JsonObject>, option: String?): List<JsonObject> {
        val created = compareBy<JsonObject> { it.str("id").orEmpty().drop(1).toLongOrNull() ?: 0L }
        val priority = compareBy<JsonObject> { PRIORITIES.indexOf(it.str("priority") ?: "NONE") }
        return when (option?.uppercase()) {
            "PRIORITY_TOP" -> tasks.sortedWith(priority)
            "PRIORITY_BOTTOM" -> tasks.sortedWith(priority.reversed())
            "DATETIME" -> tasks.sortedWith(compareBy(nullsLast()) { task -> task.str("date")?.let { it + "T" + (task.str("time") ?: "") } })
            "LATEST_TOP" -> tasks.sortedWith(created.reversed())
            "LATEST_BOTTOM" -> tasks.sortedWith(created)
            "A-Z" -> tasks.sortedBy { it.str("name").orEmpty().lowercase() }
            "Z-A" -> tasks.sortedByDescending { it.str("name").orEmpty().lowercase() }
            else -> tasks
        }
    }

    private fun todoRoutes() {
        api("POST", "todo/issueSyncToken") { call ->
            val account = call.account
            val token = UUID.randomUUID().toString()
            account.syncToken = token
            mapOf("token" to token)
        }
        api("POST", "todo/createFolder") { call ->
            if (state.folders.values.count { it.createdBy == call.uid } >= FOLDER_LIMIT) throw Failure("ERR_FOLDER_CREATION_LIMIT_EXCEEDED")
            val folder = Folder(newId("F"), call.body.str("name").orEmpty(), call.uid)
            state.folders[folder.id] = folder
            call.account.folderOrder += folder.id
            folderJson(folder, null, call.uid)
        }
        api("POST", "todo/getFolder") { call ->
            val id = call.body.str("folderId")
            SMART_FOLDERS.firstOrNull { it == id?.uppercase() }?.let { return@api folderJson(null, it, call.uid) }
            // An invitee reads a shared folder (one with invite links) by the id that the link carries, before joining.
            folderJson(id?.let { state.folders[it] }?.takeIf { it.inviteLinks.isNotEmpty() } ?: folderOf(call, id), null, call.uid)
        }
        api("POST", "todo/getFolders") { call ->
            val smart = SMART_FOLDERS.filter { it !in call.account.hiddenSmartFolders }.map { folderJson(null, it, call.uid) }
            val limit = call.body.int("limit") ?: 100
            (smart + visibleFolders(call.uid).map { folderJson(it, null, call.uid) }).take(limit)
        }
        // The smart folders that the account hid, which it may enable again.
        api("POST", "todo/getRecommendedFolders") { call -> call.account.hiddenSmartFolders.toList() }
        api("POST", "todo/removeFolder") { call ->
            val folder = folderOf(call, call.body.str("folderId"))
            if (folder.createdBy != call.uid) throw Failure("ERR_FOLDER_NOT_FOUND")
            state.folders.remove(folder.id)
            folder.inviteLinks.keys.forEach { state.invites.remove(it) }
            Unit
        }
        api("POST", "todo/updateFolder") { call ->
            val folder = folderOf(call, call.body.str("folderId"))
            folder.name = call.body.str("name") ?: folder.name
            Unit
        }
        api("POST", "todo/leaveFolder") { call ->
            val folder = folderOf(call, call.body.str("folderId"))
            if (folder.createdBy == call.uid) throw Failure("ERR_VALIDATION_FAILED", "the owner can't leave")
            folder.participants.remove(call.uid)
            Unit
        }
        api("POST", "todo/reorderFolders") { call ->
            call.account.folderOrder = call.body.strings("order").ifEmpty { call.body.strings("folderIds") }
            Unit
        }
        api("POST", "todo/createInviteLink") { call ->
            val folder = folderOf(call, call.body.str("folderId"))
            val id = newId("I")
            // A short link on the app's link host, which redirects to what DeepLinkData.parseLink reads (below).
            val url = "https://$LINK_HOST/$id"
            folder.inviteLinks[id] = url
            state.invites[id] = folder.id
            mapOf("id" to id, "url" to url)
        }
        // The link host (outside, at AppConfiguration.Api.outsideUrl): a short link's redirect to its long form, linkId and folderId.
        route("GET", "ext/$LINK_HOST/{code}") { call ->
            val folderId = state.invites[call.params["code"]] ?: return@route Reply(404, "text/plain", ByteArray(0))
            Reply(302, "text/plain", ByteArray(0), mapOf("Location" to "${baseUrl}todo/invite?linkId=${call.params["code"]}&folderId=$folderId"))
        }
        api("POST", "todo/removeInviteLink") { call ->
            val id = call.body.str("id") ?: call.body.str("linkId")
            state.invites.remove(id)?.let { state.folders[it]?.inviteLinks?.remove(id) }
            Unit
        }
        api("POST", "todo/redeemInvite") { call ->
            val key = call.body.str("key") ?: call.body.str("code")
            val folder = state.invites[key]?.let { state.folders[it] } ?: throw Failure("ERR_INVITE_LINK_NOT_ACTIVE")
            if (call.uid in folder.participants) throw Failure("ERR_ALREADY_FOLDER_PARTICIPANT")
            folder.participants += call.uid
            call.account.folderOrder += folder.id
            listOf(folderJson(folder, null, call.uid))
        }
        api("POST", "todo/hideSmartFolder") { call ->
            call.account.hiddenSmartFolders += call.body.str("smartFolder").orEmpty().uppercase()
            Unit
        }
        api("POST", "todo/enableSmartFolder") { call ->
            call.account.hiddenSmartFolders -= call.body.str("smartFolder").orEmpty().uppercase()
            Unit
        }
        api("POST", "todo/createTask") { call ->
            if (allTasks(call.uid).size >= TASK_LIMIT && !call.account.premium) throw Failure("ERR_TASK_CREATION_LIMIT_EXCEEDED")
            val folderId = call.body.str("folderId")?.takeIf { it.uppercase() !in SMART_FOLDERS }
            val holder = if (folderId != null) folderOf(call, folderId).tasks else call.account.tasks
            val task = JsonObject(taskFields(call.body)).with(
                "id" to newId("T"), "status" to "IN_PROGRESS", "createdBy" to call.uid, "folderId" to folderId,
            )
            holder[task.str("id")!!] = task
            task
        }
        api("POST", "todo/getTask") { call -> taskOf(call, call.body.str("taskId")).first }
        api("POST", "todo/updateTask") { call ->
            val (task, holder) = taskOf(call, call.body.str("taskId"))
            // The full field set comes again: the folder too, null for the inbox.
            val folderId = call.body.str("folderId")?.takeIf { it.uppercase() !in SMART_FOLDERS }
            val target = if (folderId != null) folderOf(call, folderId).tasks else call.account.tasks
            val updated = JsonObject(task + taskFields(call.body)).with("folderId" to folderId)
            holder.remove(updated.str("id"))
            target[updated.str("id")!!] = updated
            updated
        }
        api("POST", "todo/removeTasks") { call ->
            call.body.strings("taskIds").forEach { id -> allTasks(call.uid).firstOrNull { it.first.str("id") == id }?.second?.remove(id) }
            Unit
        }
        api("POST", "todo/checkTasks") { call -> setStatus(call, "DONE") }
        api("POST", "todo/uncheckTasks") { call -> setStatus(call, "IN_PROGRESS") }
        api("POST", "todo/reorderTasks") { call ->
            val folderId = call.body.str("folderId")
            val holder = if (folderId != null) folderOf(call, folderId).tasks else call.account.tasks
            val order = (call.body["order"] as? JsonArray).orEmpty().map { it.jsonObject }
                .sortedBy { it.int("index") ?: 0 }.mapNotNull { it.str("taskId") }
            val sorted = holder.values.sortedBy { task -> order.indexOf(task.str("id")).let { if (it < 0) Int.MAX_VALUE else it } }
            holder.clear()
            sorted.forEach { holder[it.str("id")!!] = it }
            Unit
        }
        api("POST", "todo/getFolderTasks") { call ->
            val body = call.body
            // A folder by its id, else a smart folder by its name ("INBOX" or "TODAY").
            val folderId = body.str("folderId")
            val smart = body.str("folder")?.uppercase()
            val tasks = when {
                folderId != null -> folderOf(call, folderId).tasks.values.toList()
                smart != null -> smartTasks(call.account, smart, body.int("timeZoneOffset") ?: 0)
                else -> allTasks(call.uid).map { it.first }
            }
            // "checked" true hides the completed tasks.
            val filtered = tasks.filter { body.bool("checked") != true || it.str("status") != "DONE" }
            tasksPage(sorted(filtered, body.str("sortOption")), body.int("page") ?: 1, body.int("limit") ?: 50)
        }
        api("POST", "todo/searchTasks") { call ->
            val input = (call.body.str("input") ?: call.body.str("query")).orEmpty().lowercase()
            val found = allTasks(call.uid).map { it.first }.filter {
                it.str("name").orEmpty().lowercase().contains(input) || it.str("description").orEmpty().lowercase().contains(input)
            }
            tasksPage(found, call.body.int("page") ?: 1, call.body.int("limit") ?: 50)
        }
    }

    private val SMART_FOLDERS = listOf("INBOX", "TODAY")

    private fun setStatus(call: Call, status: String) {
        call.body.strings("taskIds").forEach { id ->
            val (task, holder) = taskOf(call, id)
            holder[id] = task.with("status" to status)
        }
    }

    // ---------------------------------------------------------------------------------------
    // The rest of the app's backend

    private fun ownRoutes() {
        api("POST", "submitAlive") { Unit }
        api("POST", "submitNetworkAnalytics") { Unit }
        // Whether the user uses the app: an account that has signed in here.
        api("POST", "checkImeUser") { call -> mapOf("usesIme" to (call.body.long("userId")?.toString() in state.tokens.values)) }
        // An issued link's page, opened in a browser before the app is installed: it keeps the visitor's
        // device as the page reports it, for the app's first start to find (links/findLink).
        route("GET", "l/{code}") { call ->
            val code = call.params["code"].orEmpty()
            if (code !in state.referralCodes) return@route Reply(404, "text/html", "<html><body>No such link</body></html>".toByteArray())
            state.linkVisits += code to device(call.query::get)
            Reply(200, "text/html", "<html><body>$code</body></html>".toByteArray())
        }
        // The install's device matches a visit to one of the issued links: that link, once.
        api("POST", "links/findLink") { call ->
            val device = device { (call.body[it] as? JsonPrimitive)?.content }
            val visit = state.linkVisits.lastOrNull { it.second == device } ?: throw Failure("ERR_LINK_NOT_FOUND")
            state.linkVisits.remove(visit)
            mapOf("code" to visit.first, "kind" to "invite")
        }
        // The issued links are invitations (referral codes).
        api("POST", "links/resolveLink") { call ->
            val code = call.body.str("code")
            if (code == null || code !in state.referralCodes) throw Failure("ERR_LINK_NOT_FOUND")
            mapOf("code" to code, "kind" to "invite")
        }
        api("POST", "referral/getMyLink") { call ->
            val code = state.referralCodes.entries.firstOrNull { it.value == call.uid }?.key
                ?: "r${call.uid.hashCode().toUInt().toString(36)}".also { state.referralCodes[it] = call.uid }
            mapOf("link" to "https://t.me/${code}")
        }
        api("POST", "referral/submitInvitation") { call ->
            val owner = state.referralCodes[call.body.str("code")] ?: throw Failure("ERR_INVITATION_CODE_NOT_FOUND")
            if (owner == call.uid) throw Failure("ERR_REFERRAL_SELF_INVITE")
            if (call.account.invitedBy != null) throw Failure("ERR_REFERRAL_ALREADY_INVITED")
            call.account.invitedBy = owner
            Unit
        }
        api("POST", "integrity/createChallenge") { mapOf("challenge" to UUID.randomUUID().toString()) }
        api("POST", "proxy/getPrivateNodes") { mapOf("nodes" to listOf(NodeRecords.grant())) }
        api("POST", "proxy/getPublicNodes") { mapOf("records" to state.nodeRecords + NodeRecords.record(1)) }
        api("POST", "pinnedChats/getPinnedChats") { mapOf("chats" to pinnedChats) }
        api("POST", "shop/getOffers") { shop["offers"] }
        // The checkout of what was chosen (product, months or amount, for whom): its page and the shop's bot, started with it.
        api("POST", "shop/getShopUrl") { call ->
            val username = call.body.str("username")
            if (username.isNullOrBlank()) throw Failure("ERR_SHOP_RECIPIENT_NOT_FOUND")
            val product = call.body.str("product").orEmpty()
            val months = call.body.long("months")
            val amount = call.body.long("amount")
            val gift = call.body.bool("gift") == true
            val choice = months?.let { "${it}m" } ?: amount?.toString()
            mapOf(
                "url" to "${baseUrl}shop/${product}?user=${username}" + (months?.let { "&months=$it" } ?: "") + (amount?.let { "&amount=$it" } ?: "") + "&gift=$gift",
                "bot" to mapOf("username" to shop["botUsername"], "startParam" to listOfNotNull(product, choice, "gift".takeIf { gift }, username).joinToString("-")),
            )
        }
        // The account's shop subscriptions that shop.json holds (none for an account that bought nothing).
        api("POST", "shop/getSubscriptions") { call -> mapOf("subscriptions" to (shop["subscriptions"]!!.jsonObject[call.uid] ?: JsonArray(emptyList())), "botUsername" to shop["botUsername"]) }
        // The newest news post published (publishNews), or none.
        route("GET", "news/android/news") { envelope(true, toJson(mapOf("news" to state.news.maxByOrNull { it["date"] as Long }))) }
        // The own config server: no parameter is set here, so the app keeps its defaults.
        route("GET", "config/android/params") { mapOf("params" to JsonObject(state.configParams), "timestamp" to state.started) }
        // Premium intro pictures: a plain one-colour placeholder per picture (no art is here).
        route("GET", "premium-media/intro/{theme}/{lang}/{file}") { call ->
            Reply(200, "image/png", pixelPng(call.params["file"].hashCode() and 0x7F7F7F or 0x404040))
        }
        // Firebase Remote Config's replacement fetches here: the bots' usernames; for the rest the app's defaults stay.
        route("GET", "firebase/remoteConfig") { JsonObject(state.firebaseParams) }
        // The styled-profiles filter: the users who have set a profile mark, as a Guava Bloom filter in its serialized form.
        route("GET", "api/styledProfiles/bloom") {
            val filter = BloomFilter.create(Funnels.longFunnel(), 1000, 0.01)
            state.profileMarks.keys.forEach { filter.put(it) }
            Reply(200, "application/octet-stream", java.io.ByteArrayOutputStream().also { filter.writeTo(it) }.toByteArray())
        }
    }

    // ---------------------------------------------------------------------------------------
    // Accounts: sign-in tokens, push tokens, synced settings, premium (no purchase)

    /** Access tokens are JWTs signed here (HS256) whose "uid" claim names the account. */
    private const val TOKEN_SECONDS = 3600L
    private val jwtKey = javax.crypto.spec.SecretKeySpec(UUID.randomUUID().toString().toByteArray(), "HmacSHA256")
    private val base64Url = java.util.Base64.getUrlEncoder().withoutPadding()

    private fun sign(data: String): String =
        base64Url.encodeToString(javax.crypto.Mac.getInstance("HmacSHA256").apply { init(jwtKey) }.doFinal(data.toByteArray()))

    /** The account of a token signed here, or null (also when it has expired, unless not checked). */
    private fun jwtUser(token: String, checkExpiry: Boolean = true): String? = runCatching {
        val (header, payload, signature) = token.split('.').takeIf { it.size == 3 } ?: return null
        if (sign("$header.$payload") != signature) return null
        val claims = json.parseToJsonElement(String(java.util.Base64.getUrlDecoder().decode(payload))).jsonObject
        if (checkExpiry && (claims.long("exp") ?: 0) <= System.currentTimeMillis() / 1000) return null
        claims["uid"]?.let { (it as JsonPrimitive).content }
    }.getOrNull()

    private fun issueTokens(uid: String): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000
        val header = base64Url.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = mapOf("uid" to (uid.toLongOrNull() ?: uid), "iat" to now, "exp" to now + TOKEN_SECONDS)
        val payload = base64Url.encodeToString(json.encodeToString(JsonElement.serializer(), toJson(claims)).toByteArray())
        val access = "$header.$payload.${sign("$header.$payload")}"
        val refresh = "r." + UUID.randomUUID()
        state.tokens[access] = uid
        state.refreshTokens[refresh] = uid
        return mapOf("token" to access, "refreshToken" to refresh)
    }

    private fun premiumStatus(account: Account): Map<String, Any?> =
        if (account.premium) mapOf("tier" to "premium", "active" to true, "until" to LocalDateTime.now(ZoneOffset.UTC).plusMonths(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), "isGift" to false, "platform" to "test")
        else if (account.demoUntil > System.currentTimeMillis()) mapOf("tier" to "premium", "active" to true, "until" to LocalDateTime.ofEpochSecond(account.demoUntil / 1000, 0, ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), "isGift" to false, "platform" to "demo")
        else mapOf("tier" to null, "active" to false, "until" to null, "isGift" to null, "platform" to null)

    /** A feature's part of the synced state sends only what changed: fields are merged in, a null entry is removed. */
    private fun mergeSynced(old: JsonElement?, new: JsonElement): JsonElement? = when {
        new is JsonNull -> null
        new is JsonObject && old is JsonObject -> JsonObject(LinkedHashMap<String, JsonElement>(old).apply {
            new.forEach { (key, value) ->
                val merged = mergeSynced(old[key], value)
                if (merged == null) remove(key) else put(key, merged)
            }
        })
        else -> new
    }

    private fun accountRoutes() {
        // Sign-in with the user id that the auth bot handed over inline.
        api("POST", "auth/issueTokens") { call ->
            val uid = call.body.str("inlineData")?.takeIf { it.isNotBlank() } ?: throw Failure("ERR_INLINE_AUTH_NOT_FOUND")
            issueTokens(uid)
        }
        api("POST", "auth/refreshTokens") { call ->
            val uid = state.refreshTokens.remove(call.body.str("refreshToken")) ?: throw Failure("ERR_REFRESH_TOKEN_NOT_FOUND")
            issueTokens(uid)
        }

        // Push: a device token is registered alone (anonymous) or with the accounts whose
        // allowance tokens it shows; rotating moves what the old token had to the new one.
        api("POST", "issuePushAllowanceToken") { call ->
            val token = "allow." + UUID.randomUUID()
            state.pushAllowances[token] = call.uid
            mapOf("token" to token)
        }
        api("POST", "push/registerAnonymous") { call ->
            val token = call.body.str("uid") ?: throw Failure("ERR_VALIDATION_FAILED")
            state.pushTokens.getOrPut(token) { PushToken() }
            Unit
        }
        api("POST", "notification/synchronizePushToken") { call ->
            val token = call.body.str("token") ?: throw Failure("ERR_VALIDATION_FAILED")
            val accounts = call.body.strings("accounts").map { state.pushAllowances[it] ?: throw Failure("ERR_PUSH_ALLOWANCE_IS_INVALID") }
            state.pushTokens.getOrPut(token) { PushToken() }.accounts.apply { clear(); addAll(accounts) }
            Unit
        }
        api("POST", "notification/rotatePushToken") { call ->
            val old = state.pushTokens.remove(call.body.str("oldPushToken")) ?: throw Failure("ERR_PUSH_TOKEN_NOT_FOUND")
            val new = call.body.str("newPushToken") ?: throw Failure("ERR_VALIDATION_FAILED")
            if (new in state.pushTokens) throw Failure("ERR_PUSH_TOKEN_DUPLICATION")
            state.pushTokens[new] = old
            Unit
        }
        api("POST", "notification/setLanguage") { call ->
            val token = state.pushTokens[call.body.str("pushToken")] ?: throw Failure("ERR_PUSH_TOKEN_NOT_FOUND")
            token.language = call.body.str("language")
            Unit
        }

        // Settings sync: the client's state is kept with a hash; a stale hash can't overwrite it.
        // A client that doesn't know the current hash gets the state, an empty one too, so that a
        // first sync sends every setting that the state lacks.
        api("POST", "sync/getState") { call ->
            val account = call.account
            val hash = account.syncHash.toString()
            if (call.body.str("hash") != hash) mapOf("hash" to hash, "modified" to true, "data" to JsonObject(account.syncState))
            else mapOf("hash" to hash, "modified" to false, "data" to null)
        }
        api("POST", "sync/applyState") { call ->
            val account = call.account
            val known = call.body.str("hash").orEmpty()
            if (account.syncState.isNotEmpty() && known != account.syncHash.toString()) throw Failure("ERR_STATE_HAS_BEEN_MODIFIED")
            (call.body["state"] as? JsonObject)?.forEach { (key, value) -> if (value !is JsonNull) account.syncState[key] = mergeSynced(account.syncState[key], value)!! }
            account.syncHash = ids.incrementAndGet()
            mapOf("hash" to account.syncHash.toString())
        }
        api("POST", "sync/clear") { call ->
            call.account.syncState.clear()
            Unit
        }

        // Premium: every account has bought nothing; the store that would confirm a purchase is not here.
        api("POST", "premium/getSubscriptionStatus") { call -> premiumStatus(call.account) }
        api("POST", "premium/getUserSubscriptionStatus") { call -> premiumStatus(state.account(call.body.str("userId").orEmpty())) }
        api("POST", "premium/submitSubscription") { mapOf("success" to false) }
        api("POST", "premium/submitGift") { mapOf("success" to false) }
        api("POST", "premium/initiateRefund") { mapOf("success" to false) }
        // The demo premium: a reward, once per account, for the ad watched on the premium intro. The claim reports the
        // watch by its time (the request's userId, as the app fills it); no watch in the last hour confirms no ad.
        api("POST", "premium/claimDemoPremium") { call ->
            val watchedAt = call.body.long("userId") ?: 0L
            val now = System.currentTimeMillis()
            if (watchedAt !in now - 3_600_000L..now) throw Failure("ERR_DEMO_PREMIUM_ADS_NOT_CONFIRMED")
            if (call.account.demoUntil != 0L) throw Failure("ERR_DEMO_PREMIUM_COOLDOWN")
            call.account.demoUntil = now + DEMO_PREMIUM_MS
            mapOf("until" to call.account.demoUntil)
        }
        // Its webhook claim needs the ad network's own server callback, which does not reach this machine.
        api("POST", "premium/claimDemoPremiumWebhook") { throw Failure("ERR_DEMO_PREMIUM_ADS_NOT_CONFIRMED") }
        // The plans on sale: shop.json's store products and their premium bot offers.
        api("POST", "premium/getPurchaseOptions") { mapOf("options" to shop["purchaseOptions"], "liteOptions" to shop["liteOptions"]) }
        api("POST", "premium/getWelcomePurchaseOption") { shop["welcomeOption"] }

        // AI credits: earned by viewing ads, a premium account's daily free ones, spent by AI requests (aiRequest); a store
        // purchase is not confirmed here.
        api("POST", "ai/credits/getBalance") { call -> mapOf("balance" to aiBalance(call.account)) }
        api("POST", "ai/credits/submitAdViewed") { call ->
            if (call.body.bool("completed") == true) call.account.aiCredits += AD_CREDITS
            Unit
        }
        api("POST", "ai/credits/getAdsStatus") { call -> mapOf("canWatch" to true, "creditsPerAd" to AD_CREDITS, "balance" to aiBalance(call.account)) }
        api("POST", "ai/credits/getEconomy") {
            mapOf("premiumDailyFreeCreditsAmount" to PREMIUM_DAILY_CREDITS) + AI_REQUEST_LIMITS.mapValues { (_, limits) -> mapOf("defaultCount" to limits.first, "premiumCount" to limits.second) }
        }
        api("POST", "ai/credits/getPurchaseOptions") { AI_CREDIT_PACKS.map { (productId, credits) -> mapOf("productId" to productId, "credits" to credits) } }
        // The bot that sells credits outside the store: shop.json's.
        api("POST", "ai/credits/getAltPayment") { shop["aiCreditsAltPayment"] }
        api("POST", "ai/credits/googlePlay/submitPurchase") { throw Failure("ERR_PLAY_PURCHASE_TOKEN_ALREADY_USED") }
    }

    private const val AD_CREDITS = 1.0
    private const val PREMIUM_DAILY_CREDITS = 10.0
    /** Each AI feature's requests a day: an account's without premium, and with it. */
    private val AI_REQUEST_LIMITS = mapOf("summaryLimits" to (3 to 30), "visionLimits" to (2 to 20), "voiceToTextLimits" to (5 to 50), "textToSpeechLimits" to (5 to 50))
    /** What a summary past the requests that every account has costs (its answer reports it). */
    private const val SUMMARY_CREDITS = 5.0

    private fun isPaid(account: Account) = account.premium || account.demoUntil > System.currentTimeMillis()

    /** The account's credits: earned and bought ones, with a premium account's daily free credits left today. */
    private fun aiBalance(account: Account): Double {
        if (account.aiDay != account.today()) account.run { aiDay = today(); aiRequests.clear(); aiFreeSpent = 0.0 }
        return account.aiCredits + if (isPaid(account)) PREMIUM_DAILY_CREDITS - account.aiFreeSpent else 0.0
    }

    /**
     * An AI request of a feature of AI_REQUEST_LIMITS, answered by [answer] with its price: refused past the account's
     * requests of the day (premium's count, else the default), free within the default count, past it [cost] credits
     * (the daily free ones first), refused when the balance can't pay. A refused request counts nothing.
     */
    private fun aiRequest(call: Call, feature: String, cost: Double = 0.0, answer: (Double) -> Any?): Any? {
        val account = call.account
        val balance = aiBalance(account)
        val (free, premiumCount) = AI_REQUEST_LIMITS.getValue(feature)
        val made = account.aiRequests[feature] ?: 0
        if (made >= if (isPaid(account)) premiumCount else free) throw Failure("ERR_QUOTA_LIMIT_EXCEEDED")
        val price = if (made < free) 0.0 else cost
        if (price > balance) throw Failure("ERR_NOT_ENOUGH_AI_CREDITS", "Not enough AI credits")
        return answer(price).also {
            account.aiRequests[feature] = made + 1
            val fromFree = minOf(price, balance - account.aiCredits)
            account.aiFreeSpent += fromFree
            account.aiCredits -= price - fromFree
        }
    }

    private const val DEMO_PREMIUM_MS = 3 * 24 * 3_600_000L
    /** The credit packs on sale: the store's product and the credits it gives. */
    private val AI_CREDIT_PACKS = listOf("ai_credits_100" to 100L, "ai_credits_500" to 500L)

    // Own ads: an ad service is not rebuilt. The placements that an ad of ads.json is booked for get
    // it, with its click action (hashed by the view key); any other one plain placeholder ad; the
    // views and clicks reported on it are kept by its view key.
    private fun adRoutes() {
        for (kind in listOf("getAd", "getFallbackAd")) {
            api("POST", "ads/$kind") { call ->
                val viewKey = newId("v")
                state.adViews[viewKey] = mutableListOf()
                val booked = bookedAds.firstOrNull { call.body.str("placement") in it.strings("placements") }
                // The posts promoted through the ads platform take turns; with none, the placeholder.
                val promoted = state.promoted.values.toList().let { if (it.isEmpty()) null else it[state.adViews.size % it.size] }
                mapOf("ad" to mapOf(
                    "title" to (booked?.str("title") ?: promoted?.first ?: "Ad"),
                    "description" to (booked?.str("description") ?: promoted?.second ?: "A placeholder ad for ${call.body.str("placement")}"),
                    "button" to (booked?.str("button") ?: "Open"),
                    "sponsored" to "Ad", "mediaUrl" to "${baseUrl}ext/static.klipy.com/ad.gif", "mimeType" to "image/gif",
                    "viewKey" to viewKey, "clickUrl" to "${baseUrl}ads/click/$viewKey",
                    "clickAction" to (booked?.get("clickAction") as? JsonObject)?.with("hash" to "a$viewKey"),
                    "validUntil" to java.time.Instant.now().plusSeconds(3600).toString(),
                ))
            }
        }
        for (kind in listOf("trackLoad", "trackRender", "trackShow", "trackReturn", "trackClickAction", "trackClickActionUndo")) {
            api("POST", "ads/$kind") { call ->
                val views = state.adViews[call.body.str("viewKey")] ?: throw Failure("ERR_VALIDATION_FAILED", "unknown view key")
                views += kind
                mapOf<String, Any?>()
            }
        }
        api("POST", "ads/trackClickActionCancelled") { mapOf<String, Any?>() }
        api("POST", "ads/trackProfileEvents") { mapOf<String, Any?>() }
        // The ads platform: a promoted post becomes an ad that the backend holds and serves; the
        // answer is its page and, for a post with media, where the media goes.
        api("POST", "ads/promote") { call ->
            val chat = call.body["chat"] as? JsonObject ?: throw Failure("ERR_VALIDATION_FAILED", "no chat")
            val message = call.body["message"] as? JsonObject ?: throw Failure("ERR_VALIDATION_FAILED", "no message")
            val id = newId("p")
            state.promoted[id] = (chat.str("title") ?: "Ad") to message.str("text").orEmpty()
            mapOf("miniappUrl" to "${baseUrl}ads/platform/$id", "uploadUrl" to if (call.body["media"] is JsonObject) "${baseUrl}ads/upload/$id" else null)
        }
        // The promoted post's media goes to its upload URL (a presigned PUT); it is acknowledged for a post held here.
        route("PUT", "ads/upload/{id}") { call -> Reply(if (call.params["id"] in state.promoted) 200 else 404, "text/plain", ByteArray(0)) }
        route("GET", "ads/click/{viewKey}") { call ->
            state.adViews[call.params["viewKey"]]?.add("click")
            Reply(302, "text/plain", ByteArray(0), mapOf("Location" to baseUrl))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Daily check-in: a cycle of MAX_DAY days; each day is done after ADS_PER_DAY ad views, a
    // missed day starts the cycle over, a finished cycle lets the special reward be rolled.

    private const val MAX_DAY = 7
    private const val ADS_PER_DAY = 2
    private const val COOLDOWN_SECONDS = 30L

    private val REWARDS = (1..MAX_DAY).map { day ->
        mapOf("name" to "Day $day", "type" to "stars", "value" to (day * 10).toString(), "rewardIconStickerIndex" to day - 1,
            "rewardMiniIconEmojiIndex" to day - 1, "bgRadGradientColours" to listOf("#FFD54F", "#FF8F00"))
    }
    private val SPECIAL_REWARDS = listOf(100, 150, 250).map { value ->
        mapOf("name" to "Special $value", "type" to "stars", "value" to value.toString(), "rewardIconStickerIndex" to MAX_DAY,
            "rewardMiniIconEmojiIndex" to MAX_DAY, "bgRadGradientColours" to listOf("#B388FF", "#6200EA"))
    }

    private fun Account.today(): LocalDate = LocalDate.now(ZoneOffset.UTC).plusDays(dayShift)

    /** Moves the account's cycle to today: a new day starts its views; a missed day breaks the streak. */
    private fun Account.rollDay(): Boolean {
        val today = today()
        if (viewsDate == today) return false
        val last = lastCompleted
        val broken = last != null && last.isBefore(today.minusDays(1))
        when {
            broken -> { checkInDay = 1; specialReward = null; specialClaimed = false }
            last == today.minusDays(1) && viewsDate == last -> {
                checkInDay = if (checkInDay >= MAX_DAY) 1 else checkInDay + 1
                if (checkInDay == 1) { specialReward = null; specialClaimed = false }
            }
        }
        viewsToday = 0
        viewsDate = today
        return broken
    }

    private fun checkInStatus(account: Account): Map<String, Any?> {
        val broken = account.rollDay()
        val seconds = ((account.nextViewAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        return mapOf(
            "dailyCheckinStatus" to mapOf(
                "currentDay" to account.checkInDay, "maxDay" to MAX_DAY,
                "adsTodayRequired" to ADS_PER_DAY, "adsTodayWatched" to account.viewsToday,
                "secondsUntilNextView" to (if (account.viewsToday >= ADS_PER_DAY) 0 else seconds),
                "nextExpectedAdType" to (if (account.viewsToday >= ADS_PER_DAY) null else if (account.viewsToday % 2 == 0) "rewarded" else "interstitial"),
                "isStreakBroken" to broken,
            ),
            "rewardStatus" to mapOf(
                "canRoll" to (account.checkInDay == MAX_DAY && account.viewsToday >= ADS_PER_DAY && account.specialReward == null),
                "status" to (if (account.specialClaimed) "CLAIMED" else if (account.specialReward != null) "ROLLED" else null),
                "currentReward" to account.specialReward?.let { SPECIAL_REWARDS[it] },
            ),
            "imagePacks" to mapOf("stickerPackName" to "DailyCheckIn", "emojiPackName" to "DailyCheckInEmoji"),
        )
    }

    /** One ad view: counts towards today, and the day's reward is paid when today is done. */
    private fun watch(call: Call, count: Int = 1, cooldown: Boolean = true): Map<String, Any?> {
        val account = call.account
        account.rollDay()
        if (account.viewsToday >= ADS_PER_DAY) throw Failure("ERR_QUOTA_LIMIT_EXCEEDED")
        if (cooldown && System.currentTimeMillis() < account.nextViewAt) throw Failure("ERR_RATE_LIMIT_EXCEEDED")
        account.viewsToday = (account.viewsToday + count).coerceAtMost(ADS_PER_DAY)
        account.nextViewAt = System.currentTimeMillis() + COOLDOWN_SECONDS * 1000
        if (account.viewsToday >= ADS_PER_DAY) {
            account.lastCompleted = account.today()
            account.balance += (REWARDS[account.checkInDay - 1]["value"] as String).toLong()
        }
        return mapOf("adsTodayWatched" to account.viewsToday, "balance" to account.balance)
    }

    private fun checkInRoutes() {
        val base = "dailyCheckin"
        api("POST", "$base/getStatus") { call -> checkInStatus(call.account) }
        api("POST", "$base/listRewards") { REWARDS }
        api("POST", "$base/watchAd") { call -> watch(call) }
        api("POST", "$base/watchAdSimple") { call ->
            val uuid = call.body.str("uuid").orEmpty()
            if (!call.account.adViewIds.add(uuid)) mapOf("adsTodayWatched" to call.account.viewsToday, "balance" to call.account.balance)
            else watch(call)
        }
        api("POST", "$base/debug/fakeWatchAd") { call -> watch(call, cooldown = false) }
        api("POST", "$base/incrementCounter") { call -> watch(call, count = call.body.int("count") ?: 1, cooldown = false) }
        api("POST", "$base/rollSpecialReward") { call ->
            val account = call.account
            if (checkInStatus(account)["rewardStatus"].let { (it as Map<*, *>)["canRoll"] } != true) throw Failure("ERR_QUOTA_LIMIT_EXCEEDED")
            account.specialReward = (account.balance / 10 % SPECIAL_REWARDS.size).toInt()
            SPECIAL_REWARDS[account.specialReward!!]
        }
        api("POST", "$base/claimSpecialReward") { call ->
            val account = call.account
            val reward = account.specialReward
            if (reward == null || account.specialClaimed) throw Failure("ERR_QUOTA_LIMIT_EXCEEDED")
            account.specialClaimed = true
            account.balance += (SPECIAL_REWARDS[reward]["value"] as String).toLong()
            mapOf("balance" to account.balance)
        }
        api("POST", "$base/debug/resetFull") { call ->
            state.accounts[call.uid] = Account(call.uid)
            mapOf<String, Any?>()
        }
        api("POST", "$base/debug/resetCooldown") { call -> call.account.nextViewAt = 0; mapOf<String, Any?>() }
        api("POST", "$base/debug/setCurrentDay") { call ->
            call.account.checkInDay = (call.body.int("day") ?: 1).coerceIn(1, MAX_DAY)
            mapOf<String, Any?>()
        }
        api("POST", "$base/debug/resetFullSpecialRewards") { call ->
            call.account.specialReward = null
            call.account.specialClaimed = false
            mapOf<String, Any?>()
        }
        api("POST", "$base/debug/resetTodayViews") { call -> call.account.viewsToday = 0; mapOf<String, Any?>() }
        api("POST", "$base/debug/simulateDayTransition") { call -> call.account.dayShift++; mapOf<String, Any?>() }
    }

    // ---------------------------------------------------------------------------------------
    // AI chat, summaries, text-to-speech, translation: plain answers computed from the input
    // (no served package makes them).

    /** The first sentences of the texts, at most [limit] characters: a summary made from the input. */
    private fun summarize(texts: List<String>, limit: Int = 400): String {
        val sentences = texts.flatMap { it.split(Regex("(?<=[.!?])\\s+")) }.map { it.trim() }.filter { it.isNotEmpty() }
        return buildString {
            for (sentence in sentences) {
                if (length + sentence.length > limit) break
                if (isNotEmpty()) append(' ')
                append(sentence)
            }
        }.ifEmpty { texts.joinToString(" ").take(limit) }
    }

    /** Every string found in a JSON tree, in order. */
    private fun texts(element: JsonElement?): List<String> = when (element) {
        is JsonPrimitive -> if (element.isString) listOf(element.content) else emptyList()
        is JsonArray -> element.flatMap { texts(it) }
        is JsonObject -> element.values.flatMap { texts(it) }
        else -> emptyList()
    }

    private const val TRANSLATE = "ext/translate-pa.googleapis.com"

    /** The answer to a message: what it holds, and what the attached history begins with. */
    private fun answer(text: String, chat: AiChat): String = buildString {
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        append("Your message has $words words and ${text.length} characters")
        if (text.isNotBlank()) append(": \"").append(summarize(listOf(text), 200)).append('"')
        append('.')
        chat.history?.let { history ->
            val messages = (history["messages"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.str("text") }
            append(" The chat \"").append(history.str("title").orEmpty()).append("\" has ${messages.size} messages")
            if (messages.isNotEmpty()) append(", beginning: \"").append(summarize(messages, 200)).append('"')
            append('.')
        }
    }

    /** A text under an adjustment or tone of the settings options. */
    private fun adjust(text: String, option: String): String = when (option) {
        "shorten" -> summarize(listOf(text), 80)
        "fix" -> text.trim().replaceFirstChar { it.uppercase() }.let { if (it.endsWith('.') || it.endsWith('!') || it.endsWith('?')) it else "$it." }
        "formal" -> "Dear reader, ${text.trim()}"
        "friendly" -> "Hi! ${text.trim()} :)"
        else -> throw Failure("ERR_VALIDATION_FAILED", "unknown option")
    }

    private fun image(call: Call): java.awt.image.BufferedImage =
        runCatching { javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(call.body.str("image").orEmpty()))) }
            .getOrNull() ?: throw Failure("ERR_VALIDATION_FAILED", "not an image")

    private fun colourName(rgb: Int): String {
        val r = rgb shr 16 and 0xFF
        val g = rgb shr 8 and 0xFF
        val b = rgb and 0xFF
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        return when {
            max < 50 -> "black"
            min > 205 -> "white"
            max - min < 30 -> "grey"
            max == r -> if (g > b + 60) "yellow" else "red"
            max == g -> "green"
            else -> "blue"
        }
    }

    /** A "translation": the text with the target language named, as no translator is here. */
    private fun translate(text: String, target: String): String = "[$target] $text"

    /** The language that the text's script suggests, unless the caller named one. */
    private fun detect(text: String, source: String): String = when {
        source != "auto" -> source
        text.any { it in '\u0400'..'\u04FF' } -> "ru"
        text.any { it in '\u0600'..'\u06FF' } -> "ar"
        text.any { it in '\u4E00'..'\u9FFF' } -> "zh"
        else -> "en"
    }

    private fun speechUrl(text: String) = "${baseUrl}api/tts/audio/${java.net.URLEncoder.encode(text.take(500), "UTF-8").replace("+", "%20")}"

    /** A silent WAV of a length that follows the text. */
    private fun speech(text: String): ByteArray {
        val rate = 8000
        val samples = (rate * (0.3 + text.length * 0.06)).toInt()
        val out = java.io.ByteArrayOutputStream()
        fun int(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xFF) }
        out.write("RIFF".toByteArray()); int(36 + samples, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate, 4); int(1, 2); int(8, 2)
        out.write("data".toByteArray()); int(samples, 4); repeat(samples) { out.write(128) }
        return out.toByteArray()
    }

    private fun aiRoutes() {
        for (kind in listOf("Channel", "Chat", "UserDialog", "Message")) {
            api("POST", "ai/summary/summarize$kind") { call ->
                aiRequest(call, "summaryLimits", SUMMARY_CREDITS) { price ->
                    val messages = (call.body["messages"] as? JsonArray)?.map { it.jsonObject } ?: listOfNotNull(call.body["message"] as? JsonObject)
                    val text = summarize(messages.mapNotNull { it.str("text") }.filter { it.isNotBlank() })
                    if (text.isEmpty()) throw Failure("ERR_VALIDATION_FAILED", "nothing to summarize")
                    mapOf("summary" to text, "credits" to price)
                }
            }
        }
        api("POST", "ai/bot/getCommands") {
            listOf(
                mapOf("id" to "summary", "command" to "/summary", "title" to "Summary", "description" to "The first sentences of a message", "isMessageAction" to true),
                mapOf("id" to "translate", "command" to "/translate", "title" to "Translate", "description" to "The message marked with a language", "isMessageAction" to true),
            )
        }
        api("POST", "games/submitRewardedAds") { call ->
            call.account.rewardedGameAds++
            mapOf("gameId" to call.body.str("gameId"), "rewardedAds" to call.account.rewardedGameAds)
        }
        // AI chat: chats keep their messages and attached history; each answer is computed from the
        // text (or the answered message under the chosen adjustment or tone) and is final at once.
        api("POST", "ai/chat/start") { call ->
            val id = call.body.str("chatId")?.takeIf { it in state.aiChats } ?: newId("c")
            val chat = state.aiChats.getOrPut(id) { AiChat() }
            (call.body["history"] as? JsonObject)?.let { chat.history = it }
            mapOf("chatId" to id)
        }
        api("POST", "ai/chat/attachHistory") { call ->
            val chat = state.aiChats[call.body.str("chatId")] ?: throw Failure("ERR_VALIDATION_FAILED", "unknown chat")
            chat.history = call.body["history"] as? JsonObject
            Unit
        }
        api("POST", "ai/chat/sendMessage") { call ->
            val chat = state.aiChats[call.body.str("chatId")] ?: throw Failure("ERR_VALIDATION_FAILED", "unknown chat")
            val base = call.body.str("messageId")?.let { state.aiAnswers[it]?.second } ?: call.body.str("text").orEmpty()
            val text = when {
                call.body.str("adjustmentId") != null -> adjust(base, call.body.str("adjustmentId")!!)
                call.body.str("toneId") != null -> adjust(base, call.body.str("toneId")!!)
                else -> answer(base, chat)
            }
            val id = newId("a")
            chat.messages += base
            state.aiAnswers[id] = "COMPLETED" to text
            mapOf("answerId" to id)
        }
        api("POST", "ai/chat/regenerateAnswer") { call ->
            val chat = state.aiChats[call.body.str("chatId")] ?: throw Failure("ERR_VALIDATION_FAILED", "unknown chat")
            state.aiAnswers[call.body.str("answerId")] ?: throw Failure("ERR_VALIDATION_FAILED", "unknown answer")
            val id = newId("a")
            state.aiAnswers[id] = "COMPLETED" to answer(chat.messages.lastOrNull().orEmpty(), chat)
            mapOf("answerId" to id)
        }
        api("POST", "ai/chat/getAnswer") { call ->
            val id = call.body.str("answerId").orEmpty()
            val (status, text) = state.aiAnswers[id] ?: throw Failure("ERR_VALIDATION_FAILED", "unknown answer")
            mapOf("id" to id, "text" to text, "status" to status, "nextAnswerId" to null)
        }
        api("POST", "ai/chat/interruptAnswer") { call ->
            val id = call.body.str("answerId").orEmpty()
            val (status, text) = state.aiAnswers[id] ?: throw Failure("ERR_VALIDATION_FAILED", "unknown answer")
            if (status != "COMPLETED") state.aiAnswers[id] = "INTERRUPTED" to text
            Unit
        }
        api("POST", "ai/chat/getSettingsOptions") {
            val option = { id: String, name: String, default: Boolean -> mapOf("id" to id, "name" to name, "isDefault" to default) }
            mapOf("groups" to mapOf(
                "ADJUSTMENTS" to listOf(option("shorten", "Shorter", false), option("fix", "Fix punctuation", false)),
                "TONES" to listOf(option("formal", "Formal", false), option("friendly", "Friendly", false)),
                "INTERACTIONS" to listOf(option("chat", "Chat", true)),
                "MODELS" to listOf(option("plain", "Plain", true)),
                "ROLES" to listOf(option("assistant", "Assistant", true)),
            ))
        }
        api("POST", "ai/chat/getHistoryOptions") {
            listOf(50, 200).map { mapOf("id" to "h$it", "name" to "$it messages", "messagesCount" to it) }
        }
        // Text-to-speech: the voice and vibe chosen are kept per account; speech is a silent WAV.
        val voices = listOf("alloy" to "Alloy", "echo" to "Echo", "nova" to "Nova")
        val vibes = listOf("calm" to "Calm", "cheerful" to "Cheerful", "serious" to "Serious")
        api("POST", "tts/getVoices") { call ->
            voices.map { (type, name) -> mapOf("type" to type, "name" to name, "isCurrent" to ((call.account.voice ?: voices[0].first) == type)) }
        }
        api("POST", "tts/getVibes") { call ->
            vibes.map { (type, name) -> mapOf("type" to type, "name" to name, "isCurrent" to ((call.account.vibe ?: vibes[0].first) == type)) }
        }
        api("POST", "tts/setVoice") { call ->
            call.account.voice = call.body.str("type")?.takeIf { type -> voices.any { it.first == type } } ?: throw Failure("ERR_VALIDATION_FAILED")
            Unit
        }
        api("POST", "tts/setVibe") { call ->
            call.account.vibe = call.body.str("type")?.takeIf { type -> vibes.any { it.first == type } } ?: throw Failure("ERR_VALIDATION_FAILED")
            Unit
        }
        api("POST", "tts/getVoiceExample") { call -> mapOf("url" to speechUrl("Voice ${call.body.str("type")}")) }
        api("POST", "tts/getVibeExample") { call -> mapOf("url" to speechUrl("Vibe ${call.body.str("type")}")) }
        api("POST", "tts/createSpeech") { call ->
            aiRequest(call, "textToSpeechLimits") {
                val text = call.body.str("text").orEmpty()
                if (text.isBlank()) throw Failure("ERR_VALIDATION_FAILED")
                mapOf("url" to speechUrl(text))
            }
        }
        route("GET", "api/tts/audio/{text}") { call -> Reply(200, "audio/wav", speech(call.params["text"].orEmpty())) }
        // The translation service (outside): the three answer forms that its mappers read.
        route("POST", "$TRANSLATE/v1/translateHtml") { call ->
            // Body [[[text], source, target], "te_lib"]; answer [[translation], [source language]].
            val request = (call.bodyElement as? JsonArray)?.getOrNull(0) as? JsonArray
            val text = ((request?.getOrNull(0) as? JsonArray)?.getOrNull(0) as? JsonPrimitive)?.content.orEmpty()
            val source = (request?.getOrNull(1) as? JsonPrimitive)?.content ?: "auto"
            val target = (request?.getOrNull(2) as? JsonPrimitive)?.content ?: "en"
            toJson(listOf(listOf(translate(text, target)), listOf(detect(text, source))))
        }
        route("GET", "$TRANSLATE/v1/translate") { call ->
            // Answer [translation, ..., source language at index 5].
            val text = call.query["query.text"].orEmpty()
            toJson(listOf(translate(text, call.query["query.target_language"] ?: "en"), null, null, null, null,
                detect(text, call.query["query.source_language"] ?: "auto")))
        }
        route("GET", "$TRANSLATE/translate_a/single") { call ->
            // Answer [[[translation, text]], null, source language].
            val text = call.query["q"].orEmpty()
            toJson(listOf(listOf(listOf(translate(text, call.query["tl"] ?: "en"), text)), null, detect(text, call.query["sl"] ?: "auto")))
        }
        api("POST", "translation/getLanguages") { mapOf("languageCodes" to listOf("en", "ru", "de", "es", "fr", "it", "pt", "uk", "ar", "zh-CN")) }
        // Recognition: no recogniser is here. A voice message gets its length, a photo the colour
        // that most of it has.
        api("POST", "recognition/voiceToText") { call -> aiRequest(call, "voiceToTextLimits") {
            val bytes = runCatching { java.util.Base64.getDecoder().decode(call.body.str("audio").orEmpty()) }.getOrNull()
                ?: throw Failure("ERR_VALIDATION_FAILED")
            // a WAV (the recorder's, the server's voice messages) by its header's byte rate, other audio as 16 kbit/s
            val wav = bytes.size > 44 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF"
            val seconds = if (wav) (bytes.size - 44) / java.nio.ByteBuffer.wrap(bytes, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int.coerceAtLeast(1) else bytes.size * 8 / 16000
            if (seconds > 600) throw Failure("ERR_AUDIO_TOO_LONG")
            mapOf("text" to "[${call.body.str("language").orEmpty()}] voice message, $seconds s")
        } }
        api("POST", "recognition/imageToText") { call -> aiRequest(call, "visionLimits") { image(call); mapOf("foundText" to "") } }
        api("POST", "recognition/imageToObjects") { call -> aiRequest(call, "visionLimits") {
            val img = image(call)
            val counts = HashMap<String, Int>()
            for (x in 0 until img.width step maxOf(1, img.width / 32)) for (y in 0 until img.height step maxOf(1, img.height / 32)) {
                val name = colourName(img.getRGB(x, y))
                counts[name] = (counts[name] ?: 0) + 1
            }
            val total = counts.values.sum().coerceAtLeast(1)
            mapOf("recognizedObjects" to counts.entries.sortedByDescending { it.value }.take(3)
                .map { mapOf("recognizedObject" to it.key, "score" to it.value.toDouble() / total) })
        } }
        // The mini-apps catalog: miniapps.json beside this file, the bots of the messenger stand-in's data that have an app
        // (the app pages and searches it).
        route("GET", "mini-apps/miniapps") { mapOf("miniapps" to dataFile("miniapps.json")) }
        // Profile marks: each account sets its own (a premium feature); anyone reads anyone's.
        api("POST", "profileMarks/getProfileStyle") { call -> mapOf("style" to profileStyle(call.body.long("userId"))) }
        api("POST", "profileMarks/getProfileMarks") { call ->
            val userIds = (call.body["userIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }.orEmpty()
            mapOf("data" to userIds.filter { state.profileMarks.containsKey(it) }.map { mapOf("userId" to it, "style" to profileStyle(it)) })
        }
        api("GET", "profileMarks/getIcons") {
            mapOf("marks" to PROFILE_MARK_ICONS.map { mapOf("id" to it, "url" to "${baseUrl}profile-marks/$it.png") })
        }
        api("POST", "profileMarks/setProfileMark") { call ->
            if (!call.account.premium) throw Failure("ERR_PREMIUM_SUBSCRIPTION_REQUIRED")
            val id = call.body.str("id").orEmpty()
            if (id.isNotEmpty() && id !in PROFILE_MARK_ICONS) throw Failure("ERR_VALIDATION_FAILED", "unknown icon")
            state.profileMarks[call.uid.toLongOrNull() ?: throw Failure("ERR_BEARER_AUTH_REQUIRED")] = call.body
            mapOf<String, Any?>()
        }
        // The icons' pictures: a plain one-colour placeholder per icon.
        route("GET", "profile-marks/{file}") { call ->
            Reply(200, "image/png", pixelPng(call.params["file"].hashCode() and 0x7F7F7F or 0x404040))
        }
        // The newest build published (publishAppUpdate) when it is newer than the one asking, else no version.
        route("GET", "app-update/checkAppUpdate") { call ->
            val latest = state.latestApp?.takeIf { isNewer(it.first, call.query["appVersion"].orEmpty()) }
            mapOf("versionName" to latest?.first.orEmpty(), "isForceRequired" to (latest?.second ?: false))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Outside services, at AppConfiguration.Api.outsideUrl(<host>/<path>) = <base>ext/<host>/<path>

    private const val KLIPY = "ext/api.klipy.com/api/v1/{key}"
    private const val LINK_HOST = "link.app.example"

    /** The shop's and the store's plans and the shop subscriptions: shop.json beside this file. */
    private val shop: JsonObject by lazy { dataFile("shop.json").jsonObject }

    /** The ads booked for placements, each a channel, bot or mini app of the messenger's data file: ads.json beside this file. */
    private val bookedAds: List<JsonObject> by lazy { dataFile("ads.json").jsonArray.map { it.jsonObject } }

    /** The pinned chats, chats of the messenger's data file: pinned-chats.json beside this file. */
    private val pinnedChats: JsonElement by lazy {
        dataFile("pinned-chats.json")
    }

    /** A device as a link's page and the app's first start describe it: its screen, time zone and model. */
    private fun device(value: (String) -> String?): List<Any?> =
        listOf(value("screenWidth")?.toIntOrNull(), value("screenHeight")?.toIntOrNull(), value("pixelRatio")?.toDoubleOrNull(), value("timezone"), value("deviceModel"))

    /** Whether a version name is newer than another, part by numeric part. */
    private fun isNewer(version: String, than: String): Boolean {
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        val b = than.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** A data file beside this file, as JSON. */
    private fun dataFile(name: String): JsonElement = json.parseToJsonElement(
        BackendServer::class.java.getResourceAsStream("/server/$name")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: java.io.File("stubs/server/$name").readText())

    /** The GIF data set: gifs.json beside this file. */
    private val gifs: List<JsonObject> by lazy {
        val text = BackendServer::class.java.getResourceAsStream("/server/gifs.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: java.io.File("stubs/server/gifs.json").readText()
        json.parseToJsonElement(text).jsonArray.map { it.jsonObject }
    }

    private fun gifMatches(gif: JsonObject, query: String): Boolean {
        val words = query.lowercase().split(' ', ',', '-').filter { it.isNotBlank() }
        val text = (listOf(gif.str("title").orEmpty()) + gif.strings("tags")).joinToString(" ").lowercase()
        return words.all { text.contains(it) }
    }

    /** One item of the data set in the GIF service's form, its files on this server: a GIF, or a clip. */
    private fun gifItem(gif: JsonObject, clip: Boolean): Map<String, Any?> {
        val slug = gif.str("slug")
        val file = { ext: String -> mapOf("url" to "${baseUrl}ext/static.klipy.com/$slug.$ext", "width" to gif.int("width"), "height" to gif.int("height")) }
        return if (clip) mapOf("slug" to slug, "title" to gif.str("title"), "file" to mapOf("mp4" to file("mp4")["url"]), "file_meta" to mapOf("mp4" to file("mp4")))
        else mapOf("slug" to slug, "title" to gif.str("title"), "file" to mapOf("hd" to mapOf("gif" to file("gif"), "mp4" to file("mp4"))))
    }

    private fun gifPage(list: List<JsonObject>, call: Call, clip: Boolean): Map<String, Any?> {
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val perPage = (call.query["per_page"]?.toIntOrNull() ?: 16).coerceAtLeast(1)
        val items = list.drop((page - 1) * perPage).take(perPage)
        return mapOf(
            "data" to items.map { gifItem(it, clip) },
            "current_page" to page,
            "has_next" to (page * perPage < list.size),
        )
    }

    /** The GIF service's envelope. */
    private fun klipy(payload: Any?): JsonObject = JsonObject(mapOf("result" to JsonPrimitive(true), "payload" to toJson(payload)))

    private fun recents(call: Call): MutableList<String> = state.recentGifs.getOrPut(call.params["customer_id"].orEmpty()) { mutableListOf() }

    private fun outsideRoutes() {
        for (kind in listOf("", "gifs/")) {
            val clip = kind.isEmpty()
            route("GET", "$KLIPY/${kind}search") { call ->
                klipy(gifPage(gifs.filter { gifMatches(it, call.query["q"].orEmpty()) }, call, clip))
            }
            route("GET", "$KLIPY/${kind}trending") { call -> klipy(gifPage(gifs.sortedByDescending { it.int("views") ?: 0 }, call, clip)) }
            route("GET", "$KLIPY/${kind}trending/{keyword}") { call ->
                klipy(gifPage(gifs.filter { gifMatches(it, call.params["keyword"].orEmpty()) }, call, clip))
            }
            route("GET", "$KLIPY/${kind}recent/{customer_id}") { call ->
                val slugs = recents(call)
                klipy(gifPage(slugs.mapNotNull { slug -> gifs.firstOrNull { it.str("slug") == slug } }, call, clip))
            }
            route("DELETE", "$KLIPY/${kind}recent/{customer_id}") { call ->
                recents(call).remove(call.query["slug"])
                klipy(null)
            }
            // Sharing a GIF puts it first in the customer's recents.
            route("POST", "$KLIPY/${kind}share/{slug}") { call ->
                val list = state.recentGifs.getOrPut(call.body.str("customer_id").orEmpty()) { mutableListOf() }
                list.remove(call.params["slug"])
                list.add(0, call.params["slug"].orEmpty())
                klipy(null)
            }
            route("POST", "$KLIPY/${kind}view/{slug}") { klipy(null) }
            route("POST", "$KLIPY/${kind}report/{slug}") { call ->
                state.account(call.body.str("customer_id").orEmpty()).reports += call.body.with("slug" to call.params["slug"])
                klipy(null)
            }
        }
        // The GIF service's ads are an ad service: a plain placeholder.
        route("GET", "$KLIPY/advertisements/single") {
            klipy(mapOf("content" to "<html><body style=\"margin:0;background:#cfd8dc;font:16px sans-serif\">Ad</body></html>", "width" to 300, "height" to 100))
        }
        // The data set's files: a one-pixel GIF in the item's colour.
        route("GET", "ext/static.klipy.com/{file}") { call ->
            val slug = call.params["file"]?.substringBeforeLast('.')
            val gif = gifs.firstOrNull { it.str("slug") == slug }
            if (gif == null && slug != "ad") return@route Reply(404, "text/plain", ByteArray(0))
            Reply(200, "image/gif", pixelGif(gif?.str("color") ?: "888888"))
        }

        // DNS-over-HTTPS, JSON form: TXT answers for the node records name from the public nodes.
        for (resolver in listOf("ext/mozilla.cloudflare-dns.com/dns-query", "ext/dns.google/resolve")) {
            route("GET", resolver) { call ->
                val name = call.query["name"].orEmpty()
                JsonObject(mapOf(
                    "Status" to JsonPrimitive(0),
                    "Question" to toJson(listOf(mapOf("name" to name, "type" to 16))),
                    "Answer" to toJson((state.nodeRecords + NodeRecords.record(1)).map { mapOf("name" to name, "type" to 16, "TTL" to 300, "data" to "\"$it\"") }),
                ))
            }
        }
    }

    private val PROFILE_MARK_ICONS = listOf("star", "heart", "crown", "flame")

    /** A user's profile style: the mark that the user set, else none. */
    private fun profileStyle(userId: Long?): Map<String, Any?> {
        val mark = userId?.let { state.profileMarks[it] }
        return mapOf("mark" to (mark ?: mapOf("isMarked" to false, "id" to "", "position" to null)))
    }

    private fun pixelPng(rgb: Int): ByteArray {
        fun chunk(out: java.io.DataOutputStream, type: String, data: ByteArray) {
            val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
            out.writeInt(data.size); out.write(type.toByteArray()); out.write(data); out.writeInt(crc.value.toInt())
        }
        val bytes = java.io.ByteArrayOutputStream()
        val out = java.io.DataOutputStream(bytes)
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).put(2).put(0).put(0).put(0).array())
        val pixel = byteArrayOf(0, (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())
        val deflater = java.util.zip.Deflater().apply { setInput(pixel); finish() }
        val packed = ByteArray(64).let { it.copyOf(deflater.deflate(it)) }
        chunk(out, "IDAT", packed)
        chunk(out, "IEND", ByteArray(0))
        return bytes.toByteArray()
    }

    private fun pixelGif(hex: String): ByteArray {
        val rgb = hex.toInt(16)
        val header = "GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, 0x80.toByte(), 0, 0)
        val palette = byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), 0, 0, 0)
        val image = byteArrayOf(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B)
        return header + palette + image
    }
}
