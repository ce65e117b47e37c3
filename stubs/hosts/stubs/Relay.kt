/*
 * Stand-in for the relay server, which can't be had here: pairing codes, pairs with a token per
 * side, presence, signal relay, unpairing and the update feed, kept in memory. It serves the
 * WebSocket at /ws and GET /update (with the APK it names) on 127.0.0.1 through OkHttp's
 * MockWebServer, and prints a line for each event.
 *
 * Usage: Relay PORT [--update-version V --update-apk FILE]
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class Relay(private val updateVersion: String = "1.0.0", private val apk: File? = null, var codeTtlMs: Long = 5 * 60_000) {
    private class Conn(val ws: WebSocket) {
        var role = ""
        var name = ""
        var pairId: String? = null
    }

    private class Pair(val id: String, val tokens: Map<String, String>, val names: MutableMap<String, String>) {
        val online = HashMap<String, Conn>()
    }

    private class Code(val phone: Conn, val expiresAt: Long)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val codes = HashMap<String, Code>()
    private val pairs = HashMap<String, Pair>()
    private val open = HashSet<WebSocket>()

    val port: Int get() = server.port

    fun start(port: Int = 0): Relay {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/ws" -> MockResponse().withWebSocketUpgrade(Listener())
                "/update" -> MockResponse().setBody(
                    JSONObject().put("version", updateVersion).put("url", "/update.apk").toString())
                "/update.apk" -> if (apk == null) MockResponse().setResponseCode(404)
                    else MockResponse().setBody(Buffer().write(apk.readBytes()))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        log("relay listening on http://127.0.0.1:${server.port}")
        return this
    }

    fun stop() {
        synchronized(this) { open.toList() }.forEach { runCatching { it.close(1001, null) } }
        runCatching { server.shutdown() }
    }

    private fun log(s: String) = println("[relay] $s")

    private fun Conn.send(o: JSONObject) = ws.send(o.toString())

    private fun msg(type: String) = JSONObject().put("type", type)

    private fun other(role: String) = if (role == "phone") "pc" else "phone"

    private fun token() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private inner class Listener : WebSocketListener() {
        private var conn: Conn? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            conn = Conn(webSocket)
            synchronized(this@Relay) { open.add(webSocket) }
            log("connection opened")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(this@Relay) { handle(conn ?: return, m) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() = synchronized(this@Relay) {
            val c = conn ?: return
            conn = null
            open.remove(c.ws)
            log("${c.role.ifEmpty { "?" }} ${c.name} disconnected")
            codes.values.removeAll { it.phone == c }
            val p = pairs[c.pairId] ?: return
            if (p.online[c.role] == c) {
                p.online.remove(c.role)
                p.online[other(c.role)]?.send(msg("peer").put("online", false))
            }
        }
    }

    private fun handle(c: Conn, m: JSONObject) {
        when (m.optString("type")) {
            "hello" -> {
                c.role = if (m.optString("role") == "pc") "pc" else "phone"
                c.name = m.optString("name")
                val p = pairs[m.optString("pairId")]
                val known = p != null && p.tokens[c.role] == m.optString("token")
                log("hello from ${c.role} ${c.name}: " + if (known) "pair ${p!!.id}" else "not paired")
                if (!known) { c.send(msg("welcome").put("paired", false)); return }
                join(p!!, c)
                c.send(msg("welcome").put("paired", true).put("peerOnline", p.online.containsKey(other(c.role))))
            }
            "pair.request" -> {
                codes.values.removeAll { it.phone == c }
                var code: String
                do code = "%06d".format(random.nextInt(1_000_000)) while (code in codes)
                val expiresAt = System.currentTimeMillis() + codeTtlMs
                codes[code] = Code(c, expiresAt)
                log("code $code for ${c.name}")
                c.send(msg("pair.code").put("code", code).put("expiresAt", expiresAt))
                timer.schedule({
                    synchronized(this) {
                        if (codes[code]?.phone == c && codes.remove(code) != null) {
                            log("code $code expired")
                            c.send(msg("pair.error").put("message", "Code expiré, générez-en un nouveau."))
                        }
                    }
                }, codeTtlMs, TimeUnit.MILLISECONDS)
            }
            "pair.cancel" -> if (codes.values.removeAll { it.phone == c }) log("code cancelled by ${c.name}")
            "pair.claim" -> {
                val code = codes.remove(m.optString("code"))
                if (code == null || code.expiresAt < System.currentTimeMillis()) {
                    log("claim refused: ${m.optString("code")}")
                    c.send(msg("pair.error").put("message", "Code inconnu ou expiré"))
                    return
                }
                c.role = "pc"
                c.name = m.optString("name", c.name)
                val phone = code.phone
                forget(phone)
                forget(c)
                val p = Pair(UUID.randomUUID().toString(), mapOf("phone" to token(), "pc" to token()),
                    mutableMapOf("phone" to phone.name, "pc" to c.name))
                pairs[p.id] = p
                log("paired ${phone.name} with ${c.name} (${p.id})")
                for (side in listOf(phone, c)) {
                    side.send(msg("paired").put("pairId", p.id).put("token", p.tokens[side.role])
                        .put("peerName", p.names[other(side.role)]))
                    join(p, side)
                }
            }
            "unpair" -> if (forget(c)) log("${c.role} ${c.name} unpaired")
            "signal" -> {
                val to = pairs[c.pairId]?.online?.get(other(c.role)) ?: return log("signal from ${c.role} dropped")
                log("signal ${c.role} → ${to.role}: ${m.optJSONObject("data")?.optString("type")}")
                to.send(msg("signal").put("data", m.opt("data")))
            }
        }
    }

    /** Marks c online in its pair and tells the other side. */
    private fun join(p: Pair, c: Conn) {
        c.pairId = p.id
        p.online[c.role] = c
        p.online[other(c.role)]?.let {
            it.send(msg("peer").put("online", true))
            c.send(msg("peer").put("online", true))
        }
    }

    /** Drops c's pair; its other side, if connected, is told it is unpaired. */
    private fun forget(c: Conn): Boolean {
        val p = pairs.remove(c.pairId ?: return false) ?: return false
        c.pairId = null
        p.online[other(c.role)]?.let {
            it.pairId = null
            it.send(msg("unpaired"))
        }
        return true
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val opt = { name: String -> args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } }
            Relay(opt("--update-version") ?: "1.0.0", opt("--update-apk")?.let { File(it) })
                .start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        }
    }
}
