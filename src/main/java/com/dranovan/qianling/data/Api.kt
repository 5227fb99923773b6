/*
 * Wraps the server's JSON endpoints as blocking calls. Each call builds a path and an optional
 * JSONObject body, sends them through the private request dispatcher, and maps the reply into data
 * classes using lenient opt reads, so missing fields become defaults. Every call reads the shared
 * mutable base: an https base goes straight to HttpURLConnection, while a plain http base first
 * tries a hand-written socket client and falls back to HttpURLConnection on non-API failures.
 * detectBase probes candidate servers in parallel and stores the winner in lastGoodBase, but it
 * only returns its choice and never assigns base. A non-success status surfaces as ApiException
 * carrying the status code and the server's reason.
 */
package com.dranovan.qianling.data

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** 服务端 API 客户端（Socket / HttpURLConnection）。 */
object Api {
    /**
     * Used as the initial base, as the last detectBase candidate, and as the fallback when no
     * candidate answers and base looks local.
     */
    const val DEFAULT_BASE = "https://server.example"
    /**
     * Written only by detectBase after a successful probe and read back as its second candidate.
     * Volatile because probes and readers can run on different threads.
     */
    @Volatile private var lastGoodBase: String? = null
    /**
     * Prefix joined with every endpoint path; its scheme decides the transport in request.
     * Volatile so an assignment on one thread is seen by requests on others.
     */
    @Volatile var base: String = DEFAULT_BASE

    /**
     * Row of the admin user database; adminUserDb fills uid 0 and role "user" when those keys are
     * missing.
     */
    data class DbUser(
        val uid: Int, val name: String, val username: String, val password: String,
        val email: String, val phone: String, val invite: String, val role: String, val createdAt: Long,
    )
    /**
     * Every field has a default, so a sparse search hit still constructs.
     */
    data class ChatHit(
        val id: Long = 0, val room: String = "", val peerId: String = "",
        val peerName: String = "", val text: String = "", val createdAt: Long = 0,
    )
    /**
     * All-default constructor lets userCard return UserCard() when the reply has no user object.
     */
    data class UserCard(
        val id: String = "", val uid: Int = 0, val username: String = "", val nickname: String = "",
        val avatar: String = "", val signature: String = "", val address: String = "",
        val friend: Boolean = false, val liked: Boolean = false, val likeCount: Int = 0,
    ) {
        /**
         * Falls back to username only when nickname is empty: nickname "" with username "u1" gives
         * "u1".
         */
        val displayName get() = nickname.ifEmpty { username }
    }

    /**
     * getString and getJSONObject throw JSONException when token or user is absent, unlike
     * register, which tolerates both.
     */
    fun login(username: String, password: String): LoginResult {
        val j = request("POST", "/api/login", JSONObject().put("username", username).put("password", password), null)
        return LoginResult(j.getString("token"), toUser(j.getJSONObject("user")))
    }

    fun register(username: String, password: String, invite: String? = null): LoginResult {
        val body = JSONObject().put("username", username).put("password", password)
        // A null or blank invite leaves the key out entirely; otherwise surrounding whitespace is
        // trimmed before sending.
        if (!invite.isNullOrBlank()) body.put("invite", invite.trim())
        val j = request("POST", "/api/register", body, null)
        // A reply lacking token or user still returns, with optString's default token and a
        // placeholder User.
        return LoginResult(j.optString("token"), j.optJSONObject("user")?.let { toUser(it) } ?: User("", 0, "", ""))
    }

    /** 是否开放注册；请求失败视为关闭。 */
    fun registrationOpen(): Boolean =
        runCatching { request("GET", "/api/config", null, null).optBoolean("registrationOpen", false) }.getOrDefault(false)

    /**
     * Unlike registrationOpen, errors here propagate to the caller; a reply without the flag reads
     * as false.
     */
    fun adminSettings(token: String): Boolean =
        request("GET", "/api/admin/settings", null, token).optBoolean("registrationOpen", false)

    /**
     * If the reply omits the flag, the requested value is echoed back as the result.
     */
    fun setRegistrationOpen(token: String, open: Boolean): Boolean =
        request("POST", "/api/admin/settings", JSONObject().put("registrationOpen", open), token).optBoolean("registrationOpen", open)

    /**
     * A missing messages array yields an empty list; author_type defaults to "user" and mine to
     * false.
     */
    fun hall(token: String): List<HallMsg> {
        val arr = request("GET", "/api/hall", null, token).optJSONArray("messages") ?: JSONArray()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            HallMsg(o.optLong(""), o.optString("author_type", "user"), o.optString("author_name"), o.optString("author_avatar"),
                o.optString("author_id"), o.optString("text"), o.optLong("created_at"), o.optBoolean("mine", false)) }
    }

    fun sayHall(token: String, text: String): Long =
        request("POST", "/api/hall", JSONObject().put("text", text), token).optLong("")

    /**
     * The user object is required and throws if absent; a missing fishes array only yields an
     * empty list.
     */
    fun me(token: String): Pair<User, List<FishItem>> {
        val j = request("GET", "/api/me", null, token)
        val arr = j.optJSONArray("fishes") ?: JSONArray()
        val fishes = (0 until arr.length()).map { toFish(arr.getJSONObject(it)) }
        return toUser(j.getJSONObject("user")) to fishes
    }

    /** 并发探测候选服务器，按候选顺序返回首个可用的；耗时受 windowMs 限制。
     *  都不通时：当前 base 为本机/内网地址则返回 DEFAULT_BASE，否则保留当前 base。 */
    fun detectBase(windowMs: Long = 1800): String {
        // 候选顺序：当前设置的地址 → 上次可用 → 本机 → 局域网 IP → 公网。
        val candidates = buildList {
            // Candidate order sets priority: the current base wins whenever it answers, even if
            // another candidate answers sooner.
            add(base)
            lastGoodBase?.let { add(it) }
            // Two fixed loopback ports, 8789 tried before 8787.
            add("http://127.0.0.1:8789"); add("http://127.0.0.1:8787")
            // 局域网 IP
            for (ip in NetProbe.lanIps()) {
                // One candidate on port 8789 for each address NetProbe.lanIps yields.
                add("http://$ip:8789")
            }
            // distinct below keeps each URL's first position, so if base already equals
            // DEFAULT_BASE it stays first and is not probed twice.
            add(DEFAULT_BASE)
        }.distinct()
        // Written concurrently by up to four pool threads. A candidate with no entry by the time
        // of the check counts as unreachable.
        val results = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
        // One count per candidate, decremented in finally so a probe that throws still releases
        // the wait.
        val latch = java.util.concurrent.CountDownLatch(candidates.size)
        // At most four threads: with seven candidates, the last three wait for a free thread and
        // may not finish inside windowMs.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(minOf(4, candidates.size))
        try {
            for (s in candidates) pool.execute {
                try {
                    results[s] = NetProbe.http("$s/api/health", 1500).ok
                } catch (_: Exception) { results[s] = false } finally { latch.countDown() }
            }
            // Returns after windowMs even if probes are still running; the result is picked from
            // whatever has been recorded by then.
            latch.await(windowMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        } finally { pool.shutdownNow() }
        val chosen = candidates.firstOrNull { results[it] == true }
            ?: return if (base.startsWith("http://127.0.0.1") || base.startsWith("http://localhost")
                || base.startsWith("http://10.") || base.startsWith("http://192.168.") || base.startsWith("http://172."))
                DEFAULT_BASE else base
        lastGoodBase = chosen
        return chosen
    }

    /**
     * Any exception, including an ApiException from an error status, yields false.
     */
    fun health(): Boolean = try { request("GET", "/api/health", null, null).optBoolean("") } catch (_: Exception) { false }

    /** 发现·探索：全广场数据总览。 */
    fun explore(token: String): ExploreStats {
        val j = request("GET", "/api/explore", null, token)
        val sv = j.optJSONObject("server")
        // When the server object is absent, the online flag is inferred from the reply having any
        // keys: {} gives false, {"fishCount":3} gives true. Uptime then defaults to 0.
        return ExploreStats(
            j.optInt("fishCount"), j.optInt("onlineCount"), j.optInt("postCount"), j.optInt("userCount"),
            j.optLong("tokenToday"), j.optLong("tokenTotal"),
            sv?.optLong("uptimeSec") ?: 0, if (sv != null) sv.optBoolean("online", true) else j.length() > 0,
        )
    }

    /** 发现·最新帖（sort=new）。 */
    fun posts(token: String): List<PostItem> {
        val arr = request("GET", "/api/posts?sort=new", null, token).optJSONArray("posts") ?: JSONArray()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            PostItem(o.optLong(""), o.optString("title"), o.optString("body"), o.optString("author")) }
    }

    /** 搜索：鱼 + 广场帖。 */
    fun search(token: String, q: String): Pair<List<FishItem>, List<PostItem>> {
        // The query is form-encoded, so "a b" travels as "a+b" and non-ASCII text as UTF-8 percent
        // escapes.
        val j = request("GET", "/api/search?q=${java.net.URLEncoder.encode(q, "UTF-8")}", null, token)
        val fishes = (j.optJSONArray("fish") ?: JSONArray()).let { a -> (0 until a.length()).map { toFish(a.getJSONObject(it)) } }
        val posts = (j.optJSONArray("posts") ?: JSONArray()).let { a -> (0 until a.length()).map { val o = a.getJSONObject(it)
            // The author shown prefers authorName and falls back to author when that is empty.
            PostItem(o.optLong(""), o.optString("title"), o.optString("body"), o.optString("authorName").ifEmpty { o.optString("author") },
                strList(o.optJSONArray("images")), strList(o.optJSONArray("files"))) } }
        return fishes to posts
    }

    /** 广场·详情：帖子 + 回复列表。 */
    fun postDetail(token: String, id: Long): Pair<PostDetail, List<ReplyItem>> {
        // The post object is required and throws if missing; replies are optional and default to
        // an empty list.
        val j = request("GET", "/api/posts/$id", null, token)
        val o = j.getJSONObject("post")
        val post = PostDetail(o.optLong(""), o.optString("title"), o.optString("body"),
            o.optString("authorName"), o.optLong("createdAt"),
            strList(o.optJSONArray("images")), strList(o.optJSONArray("files")))
        val arr = j.optJSONArray("replies") ?: JSONArray()
        val replies = (0 until arr.length()).map { val x = arr.getJSONObject(it)
            ReplyItem(x.optLong(""), x.optString("authorName"), x.optString("body")) }
        return post to replies
    }

    /**
     * The reply body is ignored; success is only the absence of an exception.
     */
    fun replyPost(token: String, id: Long, body: String) {
        request("POST", "/api/posts/$id/replies", JSONObject().put("body", body), token)
    }

    /**
     * Returns the server's liked flag, false when the reply omits it.
     */
    fun likePost(token: String, id: Long): Boolean =
        request("POST", "/api/posts/$id/like", null, token).optBoolean("liked")

    fun createPost(token: String, title: String, body: String, images: List<String> = emptyList(), files: List<String> = emptyList()) {
        val j = JSONObject().put("title", title).put("body", body)
        // Both arrays are always sent, as [] when empty, so the server always sees the keys.
        j.put("images", JSONArray(images)); j.put("files", JSONArray(files))
        request("POST", "/api/posts", j, token)
    }

    /** 上传：内容以 base64 发送，返回服务端给的 URL。 */
    fun upload(token: String, name: String, bytes: ByteArray): String {
        // NO_WRAP gives one line without newline breaks. Base64 grows data by a third, e.g. 3000
        // bytes become 4000 characters, and the whole file is held in memory.
        val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        return request("POST", "/api/upload", JSONObject().put("name", name).put("data", b64), token).optString("url")
    }

    /**
     * A null array gives an empty list; entries that read as an empty string are dropped.
     */
    private fun strList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optString(it).ifEmpty { null } }

    /**
     * Per-plugin defaults are not read here; pluginsWithDefaults reads them from the same
     * endpoint.
     */
    fun plugins(token: String): List<PluginItem> {
        val arr = request("GET", "/api/kernel/plugins", null, token).optJSONArray("plugins") ?: JSONArray()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            PluginItem(o.optString("key"), o.optString("label"), o.optString("desc"),
                o.optString("version"), o.optString(""), slot = parseSlot(o)) }
    }

    /** Workbench manifest（/api/workbench/manifest），原样返回 JSONObject。 */
    fun workbenchManifest(): JSONObject = request("GET", "/api/workbench/manifest", null, null)

    /** 同 plugins，另回传每个插件的 defaults。 */
    fun pluginsWithDefaults(token: String): List<Pair<PluginItem, JSONObject>> {
        // Each plugin is paired with its defaults object, or a fresh empty JSONObject when absent.
        val arr = request("GET", "/api/kernel/plugins", null, token).optJSONArray("plugins") ?: JSONArray()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            PluginItem(o.optString("key"), o.optString("label"), o.optString("desc"),
                o.optString("version"), o.optString(""), o.optJSONArray(""), parseSlot(o)) to (o.optJSONObject("defaults") ?: JSONObject()) }
    }

    /** 解析插件 slot：数组或非空字符串，其余为空列表。 */
    private fun parseSlot(json: JSONObject): List<String> {
        // Examples: ["a"," ","b"] gives [a, b]; "main" gives [main]; " " gives []; a number or a
        // missing key gives [].
        val v = json.opt("slot")
        return when (v) {
            is JSONArray -> (0 until v.length()).mapNotNull { v.optString(it).ifBlank { null } }
            is String -> if (v.isNotBlank()) listOf(v) else emptyList()
            else -> emptyList()
        }
    }

    // ── 管理员 ─────────────────────────
    fun adminUsers(token: String): List<User> {
        // Each entry must be an object; getJSONObject throws on anything else.
        val arr = request("GET", "/api/admin/users", null, token).optJSONArray("users") ?: JSONArray()
        return (0 until arr.length()).map { toUser(arr.getJSONObject(it)) }
    }
    fun adminMute(token: String, userId: String, minutes: Int) {
        // The user id is URL-encoded before being placed in the path; the duration travels in the
        // body as minutes.
        request("POST", "/api/admin/users/${java.net.URLEncoder.encode(userId, "UTF-8")}/mute", JSONObject().put("minutes", minutes), token)
    }
    fun adminUnmute(token: String, userId: String) {
        request("POST", "/api/admin/users/${java.net.URLEncoder.encode(userId, "UTF-8")}/unmute", JSONObject(), token)
    }
    fun adminDeletePost(token: String, postId: Long) {
        request("POST", "/api/admin/posts/$postId/delete", JSONObject(), token)
    }
    fun adminPosts(token: String): List<PostItem> {
        val arr = request("GET", "/api/admin/posts", null, token).optJSONArray("posts") ?: JSONArray()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            PostItem(o.optLong(""), o.optString("title"), o.optString("body"), o.optString("author")) }
    }

    /**
     * Returns the enabled plugin keys with the fish's config; missing parts become an empty list
     * or an empty object.
     */
    fun fishPlugins(token: String, fishId: String): Pair<List<String>, JSONObject> {
        val j = request("GET", "/api/kernel/fish/$fishId", null, token)
        val arr = j.optJSONArray("plugins") ?: JSONArray()
        val keys = (0 until arr.length()).map { arr.optString(it) }
        return keys to (j.optJSONObject("config") ?: JSONObject())
    }

    /**
     * Sends the complete key list and config in one body, so the call replaces the settings rather
     * than merging them.
     */
    fun setFishPlugins(token: String, fishId: String, keys: List<String>, config: JSONObject = JSONObject()) {
        val body = JSONObject()
            .put("plugins", JSONArray(keys))
            .put("config", config)
        request("POST", "/api/kernel/fish/$fishId", body, token)
    }

    fun updateProfile(token: String, nickname: String? = null, avatar: String? = null, address: String? = null, email: String? = null, signature: String? = null): User {
        // Only non-null arguments become keys, so null leaves a field untouched while "" is sent
        // as given: updateProfile(t, nickname = "x") sends {"nickname":"x"}.
        val body = JSONObject()
        if (nickname != null) body.put("nickname", nickname)
        if (avatar != null) body.put("avatar", avatar)
        if (address != null) body.put("address", address)
        if (email != null) body.put("email", email)
        if (signature != null) body.put("signature", signature)
        val j = request("POST", "/api/me/profile", body, token)
        // A reply without user yields a placeholder User instead of throwing.
        return j.optJSONObject("user")?.let { toUser(it) } ?: User("", 0, "", "")
    }

    fun clearDm(token: String, peerId: String) {
        // Clearing is addressed by the encoded peer id; the empty JSONObject still goes out as a
        // "{}" body.
        request("POST", "/api/dm/${java.net.URLEncoder.encode(peerId, "UTF-8")}/clear", JSONObject(), token)
    }
    fun clearGroup(token: String, gid: String) {
        request("POST", "/api/groups/${java.net.URLEncoder.encode(gid, "UTF-8")}/clear", JSONObject(), token)
    }

    /** 聊天搜索 */
    fun searchChat(token: String, q: String): List<ChatHit> {
        val j = request("GET", "/api/chat/search?q=${java.net.URLEncoder.encode(q, "UTF-8")}", null, token)
        // A missing messages array returns early with an empty list.
        val arr = j.optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            ChatHit(o.optLong(""), o.optString("room"), o.optString("peerId"), o.optString("peerName"), o.optString("text"), o.optLong("createdAt")) }
    }

    fun userCard(token: String, id: String): UserCard {
        val j = request("GET", "/api/users/${java.net.URLEncoder.encode(id, "UTF-8")}/card", null, token)
        // No user object in the reply gives an all-default UserCard rather than an error.
        val u = j.optJSONObject("user") ?: return UserCard()
        return UserCard(u.optString(""), u.optInt("uid", 0), u.optString("username"), u.optString("nickname"),
            u.optString("avatar"), u.optString("signature"), u.optString("address"),
            u.optBoolean("friend", false), u.optBoolean("liked", false), u.optInt("likeCount", 0))
    }

    fun likeUser(token: String, id: String): Pair<Boolean, Int> {
        // Returns the liked state and count as reported after the call, false and 0 when absent.
        val j = request("POST", "/api/users/${java.net.URLEncoder.encode(id, "UTF-8")}/like", JSONObject(), token)
        return j.optBoolean("liked", false) to j.optInt("likeCount", 0)
    }

    fun reportUser(token: String, id: String, reason: String) {
        request("POST", "/api/users/${java.net.URLEncoder.encode(id, "UTF-8")}/report", JSONObject().put("reason", reason), token)
    }

    /** 天气（citykey） */
    fun weather(token: String, citykey: Int): Triple<String, Int, String> {
        // Result order is city, temperature and type; a missing temperature reads as 0.
        val j = request("GET", "/api/weather?citykey=$citykey", null, token)
        return Triple(j.optString("city"), j.optInt("temp"), j.optString("type"))
    }

    fun announcement(token: String): String =
        request("GET", "/api/announcement", null, token).optString("text")

    /** 联系人：好友 / 收到的申请 / 发出的申请 */
    fun contacts(token: String): Triple<List<ContactUser>, List<FriendRequest>, List<FriendRequest>> {
        val j = request("GET", "/api/contacts", null, token)
        // The local helpers close over j, so each reads from the same parsed reply.
        fun users(key: String): List<ContactUser> {
            val a = j.optJSONArray(key) ?: return emptyList()
            // Entries that are not objects are skipped rather than failing the whole list.
            return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::toContactUser) }
        }
        fun requests(key: String, userKey: String): List<FriendRequest> {
            val a = j.optJSONArray(key) ?: return emptyList()
            // Unlike users, getJSONObject throws if an entry is not an object; a missing nested
            // user object only gives a null user.
            return (0 until a.length()).map { val o = a.getJSONObject(it)
                FriendRequest(o.optLong(""), o.optJSONObject(userKey)?.let(::toContactUser), o.optLong("createdAt"), o.optString("toName")) }
        }
        // Triple order is friends, then incoming requests (user read from "from"), then outgoing
        // requests.
        return Triple(users("friends"), requests("incoming", "from"), requests("outgoing", ""))
    }

    fun searchUsers(token: String, q: String): List<ContactUser> {
        val arr = request("GET", "/api/contacts/search?q=${java.net.URLEncoder.encode(q, "UTF-8")}", null, token).optJSONArray("users") ?: return emptyList()
        // Non-object entries are skipped through the local return to mapNotNull.
        return (0 until arr.length()).mapNotNull { toContactUser(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /**
     * Returns the server's accepted flag, false when omitted.
     */
    fun requestFriend(token: String, username: String): Boolean =
        request("POST", "/api/contacts/request", JSONObject().put("username", username), token).optBoolean("accepted", false)

    fun respondFriend(token: String, id: Long, accept: Boolean) {
        request("POST", "/api/contacts/$id/respond", JSONObject().put("accept", accept), token)
    }

    /**
     * DM and group histories share one parser, chatMsgs, so both expose the same message shape.
     */
    fun dmMessages(token: String, peerId: String): List<ChatMsg> =
        chatMsgs(request("GET", "/api/dm/${java.net.URLEncoder.encode(peerId, "UTF-8")}/messages", null, token))

    fun sendDm(token: String, peerId: String, text: String) {
        request("POST", "/api/dm/${java.net.URLEncoder.encode(peerId, "UTF-8")}/messages", JSONObject().put("text", text), token)
    }

    fun groups(token: String): List<ChatGroup> {
        // memberCount defaults to 1 when the server omits it.
        val arr = request("GET", "/api/groups", null, token).optJSONArray("groups") ?: return emptyList()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            ChatGroup(o.optString(""), o.optString("name"), o.optString("ownerId"), o.optInt("memberCount", 1)) }
    }

    fun createGroup(token: String, name: String): ChatGroup {
        // A reply without group gives a default ChatGroup. A created group is always reported with
        // one member.
        val o = request("POST", "/api/groups", JSONObject().put("name", name), token).optJSONObject("group") ?: return ChatGroup()
        return ChatGroup(o.optString(""), o.optString("name"), o.optString("ownerId"), 1)
    }

    /**
     * Sent with a null body, so neither transport writes a payload.
     */
    fun joinGroup(token: String, id: String) {
        request("POST", "/api/groups/${java.net.URLEncoder.encode(id, "UTF-8")}/join", null, token)
    }

    fun groupMessages(token: String, gid: String): List<ChatMsg> =
        chatMsgs(request("GET", "/api/groups/${java.net.URLEncoder.encode(gid, "UTF-8")}/messages", null, token))

    fun sendGroup(token: String, gid: String, text: String) {
        request("POST", "/api/groups/${java.net.URLEncoder.encode(gid, "UTF-8")}/messages", JSONObject().put("text", text), token)
    }

    /**
     * A missing messages array returns early with an empty list; any non-object entry throws.
     */
    private fun chatMsgs(j: JSONObject): List<ChatMsg> {
        val arr = j.optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            ChatMsg(o.optLong(""), o.optString("senderId"), o.optString("senderName"), o.optString("senderAvatar"), o.optString("text"), o.optLong("createdAt")) }
    }

    /**
     * uid defaults to 0 and friend to false.
     */
    private fun toContactUser(o: JSONObject): ContactUser {
        return ContactUser(o.optString(""), o.optInt("uid", 0), o.optString("username"), o.optString("nickname"), o.optString("avatar"), o.optBoolean("friend", false))
    }

    /** 意见反馈：提交一条反馈（POST /api/feedback）。 */
    fun submitFeedback(token: String, text: String) {
        request("POST", "/api/feedback", JSONObject().put("text", text), token)
    }

    /** 反馈列表：返回 items + unread 数。 */
    fun feedback(token: String): Pair<List<FeedbackItem>, Int> {
        val j = request("GET", "/api/feedback", null, token)
        val arr = j.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { val o = arr.getJSONObject(it)
            FeedbackItem(o.optLong(""), o.optString("username"), o.optString("text"), o.optLong("createdAt"), o.optBoolean("read", false)) }
        // The unread count comes from the top level of the reply, not from the items, and defaults
        // to 0.
        return items to j.optInt("unread", 0)
    }

    /** 标已读。 */
    fun markFeedbackRead(token: String, id: Long = 0) {
        request("POST", "/api/feedback/read", JSONObject().put("", id), token)
    }

    /** 管理员：用户数据库。 */
    fun adminUserDb(token: String): List<DbUser> {
        // role defaults to "user" and uid to 0; every other field is read as text.
        val arr = request("GET", "/api/admin/db", null, token).optJSONArray("users") ?: JSONArray()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            DbUser(o.optInt("uid", 0), o.optString("name"), o.optString("username"), o.optString("password"),
                o.optString("email"), o.optString("phone"), o.optString("invite"), o.optString("role", "user"), o.optLong("createdAt")) }
    }

    /** POST /api/presence，返回在线人数。 */
    fun presence(token: String): Int =
        request("POST", "/api/presence", JSONObject(), token).optInt("online", 0)

    /** 改密（需原密码）。 */
    fun changePassword(token: String, old: String, next: String) {
        // Both passwords go in the body; a rejection arrives as an ApiException from request.
        request("POST", "/api/me/password", JSONObject().put("old", old).put("next", next), token)
    }

    // ── 管理员：邀请码 ──
    data class InviteItem(val code: String, val note: String, val usedAt: Long)
    fun adminInvites(token: String): List<InviteItem> {
        val arr = request("GET", "/api/admin/invites", null, token).optJSONArray("invites") ?: JSONArray()
        /**
         * usedAt reads as 0 when the server omits it.
         */
        return (0 until arr.length()).map { val o = arr.getJSONObject(it); InviteItem(o.optString("code"), o.optString("note"), o.optLong("usedAt")) }
    }
    fun createInvite(token: String, note: String): InviteItem {
        // getJSONObject throws if the reply lacks invite, instead of returning a placeholder.
        val o = request("POST", "/api/admin/invites", JSONObject().put("note", note), token).getJSONObject("invite")
        return InviteItem(o.optString("code"), o.optString("note"), o.optLong("usedAt"))
    }

    /** 安全设置（kind / 原密码 / value）。 */
    fun setSecurity(token: String, kind: String, password: String, value: String): User {
        // A reply without user gives a placeholder User, as in updateProfile.
        val j = request("POST", "/api/me/security", JSONObject().put("kind", kind).put("password", password).put("value", value), token)
        return j.optJSONObject("user")?.let { toUser(it) } ?: User("", 0, "", "")
    }

    fun createFish(token: String, name: String, intro: String, persona: String, mode: String = "chat"): FishItem {
        // Text fields are trimmed; any mode other than exactly "agent" is sent as "chat", so
        // "Agent" becomes "chat".
        val j = request("POST", "/api/fish", JSONObject()
            .put("name", name.trim()).put("intro", intro.trim()).put("persona", persona.trim())
            .put("mode", if (mode == "agent") "agent" else "chat"), token)
        return toFish(j.getJSONObject("fish"))
    }

    fun setFishMode(token: String, fishId: String, mode: String): FishItem {
        // The same exact-match normalization as createFish applies: only "agent" stays "agent".
        val j = request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/mode",
            JSONObject().put("mode", if (mode == "agent") "agent" else "chat"), token)
        return toFish(j.getJSONObject("fish"))
    }

    fun updateFishCard(token: String, fishId: String, name: String, intro: String, persona: String, avatar: String = ""): FishItem {
        // name, intro and persona are trimmed, but avatar is sent as given.
        val j = request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/card",
            JSONObject().put("name", name.trim()).put("intro", intro.trim()).put("persona", persona.trim()).put("avatar", avatar), token)
        return toFish(j.getJSONObject("fish"))
    }

    fun saveReplySettings(token: String, fishId: String, replyLen: String, replyThink: Boolean, replyPlugins: Boolean): FishItem {
        val j = request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/reply-settings",
            JSONObject().put("replyLen", replyLen).put("replyThink", replyThink).put("replyPlugins", replyPlugins), token)
        // The reply must contain fish; getJSONObject throws otherwise.
        return toFish(j.getJSONObject("fish"))
    }

    fun deleteFish(token: String, fishId: String): Boolean {
        // Returns true whenever request does not throw; failure only ever shows up as an
        // exception.
        request("DELETE", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}", null, token)
        return true
    }

    fun fishChat(token: String, fishId: String): FishChatState {
        val j = request("GET", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/chat", null, token)
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val msgs = (0 until arr.length()).map { val o = arr.getJSONObject(it)
            // A message counts as the owner's only when senderKind is exactly "owner".
            FishChatMsg(o.optLong(""), o.optString("senderKind") == "owner", o.optString("text"), o.optLong("createdAt")) }
        // fish may be null when absent, while messages fall back to an empty list.
        val fish = j.optJSONObject("fish")?.let { toFish(it) }
        return FishChatState(fish, msgs, j.optBoolean("pending"))
    }

    fun sendFishChat(token: String, fishId: String, text: String): FishChatMaterial? {
        val j = request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/chat",
            JSONObject().put("text", text), token)
        // Returns null when the reply carries no material object.
        return parseMaterial(j.optJSONObject("material"))
    }

    fun fishMaterial(token: String, fishId: String, text: String): FishChatMaterial? {
        val j = request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/material",
            JSONObject().put("text", text), token)
        return parseMaterial(j.optJSONObject("material"))
    }

    /**
     * Null in gives null out. Without a reply object the defaults are "normal", think false and
     * plugins true: think is true only when explicitly true, and plugins is false only when
     * explicitly false.
     */
    private fun parseMaterial(material: JSONObject?): FishChatMaterial? = material?.let {
        val arr = it.optJSONArray("messages") ?: JSONArray()
        val hist = (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i); m.optString("role") to m.optString("content")
        }
        val reply = it.optJSONObject("reply")
        FishChatMaterial(it.optString("system"), hist, reply?.optString("len", "normal") ?: "normal", reply?.optBoolean("think", false) == true, reply?.optBoolean("plugins", true) != false)
    }
    /**
     * Like deleteFish, returns true whenever request completes.
     */
    fun fishReply(token: String, fishId: String, text: String): Boolean {
        request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/reply", JSONObject().put("text", text), token)
        return true
    }

    /**
     * Shared path encoder for the partner endpoints.
     */
    private fun encFish(fishId: String) = java.net.URLEncoder.encode(fishId, "UTF-8")
    /**
     * Maps each listed key to its integer, 0 when the key is absent.
     */
    private fun readMood(o: JSONObject) = listOf("", "calm", "", "sulk", "worry")
        .associateWith { o.optInt(it) }
    /**
     * importance defaults to 3 when missing.
     */
    private fun readMemory(o: JSONObject) = PartnerMemory(
        o.optLong(""), o.optString("text"), o.optString("tags"),
        o.optInt("importance", 3), o.optString("source"), o.optLong("createdAt"))
    /**
     * Entries that are not objects are skipped, and a day without a mood object gets an empty map.
     */
    private fun readWeek(arr: JSONArray) = (0 until arr.length()).mapNotNull { i ->
        val d = arr.optJSONObject(i) ?: return@mapNotNull null
        PartnerMoodDay(d.optString("day"), d.optJSONObject("mood")?.let(::readMood) ?: emptyMap())
    }

    fun partnerState(token: String, fishId: String): PartnerState {
        val j = request("GET", "/api/partner/${encFish(fishId)}/state", null, token)
        val mems = j.optJSONArray("memories") ?: JSONArray()
        // fish may be null, and mood falls back to an empty map; getJSONObject throws on a
        // non-object memory entry.
        return PartnerState(
            fish = j.optJSONObject("fish")?.let(::toFish), mood = j.optJSONObject("mood")?.let(::readMood) ?: emptyMap(),
            dominant = j.optString("dominant"), moodLabel = j.optString("moodLabel"),
            moodText = j.optString("moodText"), memoryCount = j.optInt("memoryCount"),
            memories = (0 until mems.length()).map { readMemory(mems.getJSONObject(it)) },
            week = readWeek(j.optJSONArray("") ?: JSONArray()))
    }

    fun partnerMemories(token: String, fishId: String, page: Int = 1, q: String = ""): Pair<Int, List<PartnerMemory>> {
        // The q parameter is added only when q is non-blank: page 2 with "tea" gives
        // "?page=2&q=tea", while page 1 with "" gives "?page=1".
        val j = request("GET", "/api/partner/${encFish(fishId)}/memories?page=$page" +
            if (q.isNotBlank()) "&q=" + java.net.URLEncoder.encode(q, "UTF-8") else "", null, token)
        val arr = j.optJSONArray("items") ?: JSONArray()
        // Returns the server's total alongside the current page of items.
        return j.optInt("total") to (0 until arr.length()).map { readMemory(arr.getJSONObject(it)) }
    }

    fun addPartnerMemory(token: String, fishId: String, text: String): Boolean {
        // Returns true whenever request completes; errors surface only as exceptions.
        request("POST", "/api/partner/${encFish(fishId)}/memories", JSONObject().put("text", text), token)
        return true
    }

    fun deletePartnerMemory(token: String, fishId: String, id: Long): Boolean {
        // The memory id goes unencoded into the path as a number.
        request("DELETE", "/api/partner/${encFish(fishId)}/memories/$id", null, token)
        return true
    }

    fun partnerActivities(token: String, fishId: String): List<PartnerActivity> {
        val j = request("GET", "/api/partner/${encFish(fishId)}/activities", null, token)
        val arr = j.optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it)
            // Any non-object entry makes getJSONObject throw.
            PartnerActivity(o.optLong(""), o.optString("text"), o.optLong("")) }
    }

    /** 请走陪伴（「别管我」）。 */
    fun dismissCompanion(token: String, fishId: String): Boolean {
        // Returns true whenever request completes.
        request("POST", "/api/partner/${encFish(fishId)}/dismiss", JSONObject(), token)
        return true
    }

    fun partnerMoodDays(token: String, fishId: String, days: Int = 7): List<PartnerMoodDay> {
        // days is passed as a query parameter and defaults to 7; parsing is shared with
        // partnerState's week through readWeek.
        val j = request("GET", "/api/partner/${encFish(fishId)}/emotions?days=$days", null, token)
        return readWeek(j.optJSONArray("days") ?: JSONArray())
    }

    fun pokeFish(token: String, fishId: String): Boolean =
        request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/poke", JSONObject(), token).optBoolean("")

    /** 取指定鱼的 bridge key。 */
    fun bridgeKeyOf(token: String, fishId: String): String =
        request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/bridge-key", JSONObject(), token).optString("key")

    /** 解绑鱼的外挂大脑（detach-brain）。 */
    fun detachBrain(token: String, fishId: String): Boolean =
        request("POST", "/api/fish/${java.net.URLEncoder.encode(fishId, "UTF-8")}/detach-brain", JSONObject(), token).optBoolean("")

    /** 取 bridge key，返回（鱼名, key）。 */
    fun bridgeKey(token: String): Pair<String, String> {
        // No fish id is sent; the pair's order is fish name, then key.
        val j = request("POST", "/api/fish/bridge-key", JSONObject(), token)
        return j.optString("fishName") to j.optString("key")
    }

    /** 网关：用 key 拉取任务。 */
    fun gatewayPull(key: String): JSONObject =
        request("POST", "/api/gateway/pull", JSONObject().put("key", key), null)

    /** 网关：回复拉到的任务。 */
    fun gatewayReply(key: String, taskId: Long, text: String): Boolean =
        request("POST", "/api/gateway/reply", JSONObject().put("key", key).put("taskId", taskId).put("text", text), null).optBoolean("")

    /** 应用最新版本信息。 */
    fun appLatest(): JSONObject = request("GET", "/api/app/latest", null, null)

    /** 游戏清单（/api/games/manifest）。 */
    fun gameManifest(): JSONObject = request("GET", "/api/games/manifest", null, null)

    /** 内测包列表（跳过无 file 的条目）。 */
    fun testBuilds(token: String): List<TestBuild> {
        val j = request("GET", "/api/app/test/list", null, token)
        // A missing builds array returns early with an empty list.
        val arr = j.optJSONArray("builds") ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            // Entries that are not objects, or whose file is blank, are skipped through the local
            // return.
            val file = o.optString("file").ifBlank { return@mapNotNull null }
            TestBuild(o.optInt("code"), o.optString("name"), file,
                o.optLong("size"), o.optString("notes"), o.optLong(""))
        }
    }

    /** 大厅：鱼列表（取 fishes，缺失时取 lobby）。 */
    fun lobby(token: String): List<FishItem> {
        val j = request("GET", "/api/lobby", null, token)
        // The "lobby" array is read only when "fishes" is absent, and an empty list results when
        // both are.
        val arr = j.optJSONArray("fishes") ?: j.optJSONArray("lobby") ?: JSONArray()
        return (0 until arr.length()).map { toFish(arr.getJSONObject(it)) }
    }

    // ── internal ───────────────────────────────────────

    /** HTTPS 直接走 HttpURLConnection；明文 HTTP 先走内置 Socket 客户端（Connection: close，读到关闭即响应结束），
     *  非 ApiException 的失败回落 HttpURLConnection。 */
    private fun request(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        if (base.startsWith("https://", true)) return requestHttp(method, path, body, token)
        // ApiException means the server answered with an error status, so it is rethrown. Any
        // other exception, including a reply body that fails to parse as JSON, re-sends the same
        // request over HttpURLConnection.
        return try { requestRaw(method, path, body, token) }
        catch (e: ApiException) { throw e }
        catch (_: Exception) { requestHttp(method, path, body, token) }
    }

    /** 底层 HTTP/1.1 Socket（不解析 HTTPS）。 */
    private fun requestRaw(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        // rawPath and rawQuery keep percent-escapes as built by the callers' URLEncoder calls.
        val u = java.net.URI(base + path)
        // A base without a host cannot be dialled; this throw then sends request to the
        // HttpURLConnection fallback.
        val host = u.host ?: throw RuntimeException("")
        val port = if (u.port > 0) u.port else 80                       // 未写端口时走 80；HTTPS 不走这里
        val pq = (u.rawPath ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
        // A null body gives an empty payload. An empty JSONObject still serializes to "{}", giving
        // a two-byte payload with Content-Length: 2.
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        java.net.Socket().use { sock ->
            sock.connect(java.net.InetSocketAddress(host, port), 8000)
            sock.soTimeout = 8000
            val head = StringBuilder()
            head.append("$method $pq HTTP/1.1\r\n")
            head.append("Host: $host:$port\r\n")
            head.append("Connection: close\r\n")
            head.append("Content-Type: application/json\r\n")
            if (token != null) head.append("Authorization: Bearer $token\r\n")
            if (payload.isNotEmpty()) head.append("Content-Length: ${payload.size}\r\n")
            head.append("\r\n")
            val os = sock.getOutputStream()
            os.write(head.toString().toByteArray(Charsets.UTF_8))
            if (payload.isNotEmpty()) os.write(payload)
            os.flush()
            // ISO-8859-1 maps each byte to exactly one character, so string indices equal byte
            // offsets and the bytes can be recovered losslessly later.
            val raw = String(sock.getInputStream().readBytes(), Charsets.ISO_8859_1)
            val sep = raw.indexOf("\r\n\r\n")
            if (sep < 0) throw RuntimeException("BAD_RESPONSE")
            val rawHeads = raw.substring(0, sep)
            // The status comes from the second token of the status line: "HTTP/1.1 404 Not Found"
            // gives 404, and an unparseable line gives 0, which is treated as an error.
            val code = rawHeads.lineSequence().firstOrNull()?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: 0
            val rawBody = raw.substring(sep + 4)
            // The chunked test matches the word anywhere in the header block, case-insensitively.
            val bodyStr = if (rawHeads.contains("chunked", ignoreCase = true)) decodeChunked(rawBody) else rawBody
            // Converted back to the original bytes before UTF-8 decoding, so multi-byte characters
            // split across chunks decode correctly.
            val text = String(bodyStr.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            // Any status from 200 to 399 counts as success here, and redirects are not followed; a
            // blank body becomes an empty JSONObject.
            return if (code in 200..399) if (text.isBlank()) JSONObject() else JSONObject(text)
            else {
                // The message prefers "reason", then "error", then the status itself: a 403 with a
                // non-JSON body gives "403".
                val reason = runCatching { JSONObject(text).optString("reason").ifEmpty { JSONObject(text).optString("error") } }.getOrDefault("")
                throw ApiException(code, reason.ifEmpty { code.toString() })
            }
        }
    }

    /** 解码 chunked 体（输入按 ISO-8859-1 解码，字符数即字节数）。 */
    private fun decodeChunked(body: String): String {
        // For "5\r\nhello\r\n0\r\n\r\n" the output is "hello". Decoding stops at the zero chunk,
        // at an unparseable size line such as one with ";ext", or at a truncated chunk, returning
        // what was decoded so far.
        val out = StringBuilder()
        var p = 0
        while (p < body.length) {
            val lineEnd = body.indexOf("\r\n", p); if (lineEnd < 0) break
            // Chunk sizes are hexadecimal, so "1a" means 26 bytes.
            val size = body.substring(p, lineEnd).trim().toIntOrNull(16) ?: break
            if (size == 0) break
            val dataStart = lineEnd + 2
            val dataEnd = dataStart + size
            if (dataEnd > body.length) break
            out.append(body, dataStart, dataEnd)
            // Skips the CRLF that ends each chunk's data.
            p = dataEnd + 2
        }
        return out.toString()
    }

    /** HttpURLConnection 请求；GET 最多尝试 2 次，间隔 350ms。 */
    private fun requestHttp(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        // Non-GET requests get a single attempt, so a write is never automatically re-sent here.
        if (method != "GET") return requestHttpOnce(method, path, body, token)
        var last: Exception? = null
        for (attempt in 0..1) {
            try { return requestHttpOnce(method, path, body, token) }
            catch (e: ApiException) { throw e }
            catch (e: Exception) { last = e; if (attempt == 0) runCatching { Thread.sleep(350) } }
        }
        throw last ?: RuntimeException("NETWORK")
    }

    private fun requestHttpOnce(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        // Proxy.NO_PROXY connects directly, ignoring any system proxy settings.
        val conn = URL(base + path).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    // doOutput must be set before outputStream is requested; writing the body also
                    // opens the connection.
                    doOutput = true
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Error statuses are read from errorStream, which may be null; that case gives an
            // empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Only 2xx counts as success on this path, stricter than the socket client's 200 to
            // 399.
            if (code !in 200..299) {
                val reason = runCatching { JSONObject(text).optString("reason").ifEmpty { JSONObject(text).optString("error") } }.getOrDefault("")
                throw ApiException(code, reason.ifEmpty { code.toString() })
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally { conn.disconnect() }
    }

    /**
     * role defaults to "user"; every other missing field takes optString's or optInt's default.
     */
    private fun toUser(o: JSONObject) = User(
        id = o.optString(""), uid = o.optInt("uid", 0), username = o.optString("username"),
        nickname = o.optString("nickname"), email = o.optString("email"), phone = o.optString("phone"),
        avatar = o.optString("avatar"), role = o.optString("role", "user"),
        mutedUntil = o.optLong("mutedUntil"), address = o.optString("address"), signature = o.optString("signature"),
    )

    /**
     * mode, replyLen and replyPlugins default to "chat", "normal" and true, matching
     * parseMaterial's defaults.
     */
    private fun toFish(o: JSONObject) = FishItem(
        id = o.optString(""), name = o.optString("name"),
        intro = o.optString("intro"), ownerName = o.optString("ownerName"),
        keySet = o.optBoolean("keySet"), keyKind = o.optString("keyKind"),
        awake = o.optBoolean("awake"),
        mode = o.optString("mode", "chat"), persona = o.optString("persona"),
        uid = o.optInt("uid"), avatar = o.optString("avatar"),
        replyLen = o.optString("replyLen", "normal"), replyThink = o.optBoolean("replyThink", false),
        replyPlugins = o.optBoolean("replyPlugins", true),
    )
}
