// Stands in for the app's backend API, its member-count and last-post hosts and its SMS sender.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlin.random.Random

class SmsOutbox {
    private val codes = ConcurrentHashMap<String, String>()

    fun send(phone: String, code: String) {
        codes[phone] = code
        println("SMS to $phone: your verification code is $code")
    }

    fun lastCode(phone: String): String? = codes[phone]
}

class BackendServer(dataFile: File = File("stubs/backend/backend-data.json")) {
    val smsOutbox = SmsOutbox()

    private class User(val id: Int, val username: String, val password: String?, val token: String,
                       val app: String, val device: String, var coins: Int, var rated: Boolean = false)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), JsonObject::class.java)
    private val settings = data.getAsJsonObject("settings")
    private val rating = data.getAsJsonObject("rating")
    private val bonus = rating["bonus"].asInt
    private val channels = data.getAsJsonArray("channels").map { it.asJsonObject }.associateBy { key(it["name"].asString) }
    private val users = ArrayList<User>()
    private val orders = ArrayList<Map<String, Any>>()
    private val pendingCodes = HashMap<String, String>()
    private var server: HttpServer? = null

    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1").trimStart('/')
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { dec(it.substringBefore("=")) to dec(it.substringAfter("=")) }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            route("${ex.requestMethod} $path", query, body)
        } catch (e: Exception) {
            fail("Bad request")
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            val bytes = (reply as? String ?: gson.toJson(reply)).toByteArray()
            ex.responseHeaders.add("Content-Type", if (reply is String) "text/plain; charset=utf-8" else "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun route(call: String, q: Map<String, String>, body: String): Any? {
        val b by lazy { gson.fromJson(body, JsonObject::class.java) ?: JsonObject() }
        return when (call) {
            "GET app/settings" -> settings
            "GET app/bot/ad" -> data["bot_ad"]
            "GET app/update" -> data["update"]
            "GET app/rating" -> mapOf("success" to rating["enabled"].asBoolean, "message" to "Rate the app and get $bonus free coins")
            "GET app/view/post" -> mapOf("success" to true, "message" to "", "view_posts" to data["view_posts"])
            "GET coins" -> mapOf("success" to true, "message" to "",
                "coins" to data.getAsJsonArray("coin_packages").filter { it.asJsonObject["app"].asString == q["app"] })
            "GET op/fmem.php" -> channel(q["channel"])?.let { mapOf("status" to true, "message" to "", "fmem" to it["members"].asInt) }
                ?: mapOf("status" to false, "message" to "Channel not found", "fmem" to 0)
            "GET last/last.php" -> channel(q["channel"])?.get("last_post")?.asString ?: ""
            "POST user/signup" -> signup(b)
            "POST user/signin" -> users.find { it.password != null && it.username == b.s("username") && it.password == b.s("password") }
                ?.let { signedIn(it) } ?: fail("Wrong username or password")
            "POST user/sms/signin" -> b.s("phone")?.trim()?.takeIf { it.isNotEmpty() }?.let { phone ->
                val code = "%05d".format(Random.nextInt(100000))
                pendingCodes[phone] = code
                smsOutbox.send(phone, code)
                ok("A code was sent to $phone")
            } ?: fail("Enter your phone number")
            "GET user/sms/verify" -> {
                val phone = q["phone"].orEmpty()
                if (phone.isEmpty() || pendingCodes[phone] != q["code"]) fail("Wrong verification code") else {
                    pendingCodes.remove(phone)
                    signedIn(users.find { it.password == null && it.username == phone } ?: newUser(phone, null, q["app"], q["device"]))
                }
            }
            "GET user/coins" -> user(q["user_token"])?.let { mapOf("success" to true, "message" to "", "coins" to it.coins) } ?: fail("Unknown user")
            "GET user/orders" -> user(q["user_token"])?.let { u ->
                mapOf("success" to true, "message" to "", "orders" to orders.filter { it["user_id"] == u.id }.reversed())
            } ?: fail("Unknown user")
            "GET user/rating" -> user(q["user_token"])?.let { mapOf("success" to true, "message" to "", "rating" to it.rated) } ?: fail("Unknown user")
            "POST user/rating" -> user(q["user_token"])?.let { u ->
                when {
                    !rating["enabled"].asBoolean -> fail("Rating is closed")
                    u.rated -> fail("You have already rated the app")
                    else -> {
                        u.rated = true
                        u.coins += bonus
                        ok("Thanks! $bonus coins were added")
                    }
                }
            } ?: fail("Unknown user")
            "POST order/member" -> memberOrder(b)
            "POST order/seen" -> seenOrder(b)
            else -> if (call.startsWith("GET app/channel/posts/")) {
                channel(call.substringAfter("posts/"))?.let { mapOf("success" to true, "message" to "", "posts" to it["posts"]) }
                    ?: fail("Channel not found")
            } else null
        }
    }

    private fun signup(b: JsonObject): Map<String, Any?> {
        val name = b.s("username")?.trim().orEmpty()
        val password = b.s("password").orEmpty()
        return when {
            name.isEmpty() || password.isEmpty() -> fail("Enter a username and a password")
            users.any { it.username.equals(name, true) } -> fail("This username is taken")
            else -> signedIn(newUser(name, password, b.s("app"), b.s("device")))
        }
    }

    private fun memberOrder(b: JsonObject): Map<String, Any?> {
        val u = user(b.s("user_token")) ?: return fail("Unknown user")
        val ch = channel(b.s("channel")) ?: return fail("Channel not found")
        val count = b.i("member_count")
        if (count <= 0) return fail("Enter the member count")
        val cost = (count.toDouble() * fee("member_fee")).roundToInt()
        val members = b.i("channel_members").takeIf { it > 0 } ?: ch["members"].asInt
        return place(u, cost, mapOf("type" to "member", "channel" to ch["name"].asString, "member_ordered" to count,
            "member_remained" to count, "channel_members" to members))
    }

    private fun seenOrder(b: JsonObject): Map<String, Any?> {
        val u = user(b.s("user_token")) ?: return fail("Unknown user")
        val ch = channel(b.s("channel")) ?: return fail("Channel not found")
        val posts = when (b.s("order_type")) {
            "select_post" -> b.i("post_count")
            "load_post" -> (b["links"] as? JsonArray)?.size() ?: 0
            else -> return fail("Unknown order type")
        }
        val views = b.i("view_count")
        if (posts <= 0 || views <= 0) return fail("Choose the posts and the view count")
        val cost = ((fee("seen_fee") * views) * posts).roundToInt()
        return place(u, cost, mapOf("type" to "seen", "channel" to ch["name"].asString, "view_ordered" to views,
            "view_remained" to views, "post_count" to posts))
    }

    private fun place(u: User, cost: Int, fields: Map<String, Any>): Map<String, Any?> {
        if (u.coins < cost) return fail("Not enough coins: this order costs $cost")
        u.coins -= cost
        val id = orders.size + 1
        val orderId = "${100000 + id}"
        orders.add(mapOf("id" to id, "user_id" to u.id, "order_id" to orderId, "coin" to cost,
            "date" to SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()), "status" to "processing") + fields)
        return ok("Order $orderId placed")
    }

    private fun newUser(name: String, password: String?, app: String?, device: String?) =
        User(users.size + 1, name, password, UUID.randomUUID().toString().replace("-", ""), app.orEmpty(),
            device.orEmpty(), data["new_user_coins"].asInt).also { users.add(it) }

    private fun signedIn(u: User) = mapOf("success" to true, "message" to "Welcome ${u.username}",
        "user" to mapOf("id" to u.id, "username" to u.username, "token" to u.token, "app" to u.app, "device" to u.device))

    private fun user(token: String?) = users.find { it.token == token }
    private fun channel(name: String?) = channels[key(name)]
    private fun key(name: String?) = name.orEmpty().trim().removePrefix("@").lowercase()
    private fun fee(name: String) = settings[name].asString.toDouble()
    private fun ok(message: String) = mapOf("success" to true, "message" to message)
    private fun fail(message: String) = mapOf("success" to false, "message" to message)
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun JsonObject.s(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.i(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asInt ?: 0
}
