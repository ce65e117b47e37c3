/*
 * Stand-in for the PC program (a Windows desktop app that can't run here): pairs through the relay
 * with a code, makes the WebRTC offer through the org.webrtc stand-in, authenticates as the PC side
 * of PeerLink (secret kept in the state file, HMAC on later runs), sends requests typed on stdin as
 * `<method> <json params>` (or `unpair`, `quit`) and prints responses, events and link changes.
 *
 * Usage: Pc RELAY_URL STATE_FILE [CODE [NAME]]
 */
package stubs

import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class Pc(private val relayUrl: String, private val stateFile: File, private val code: String?,
         private val name: String, private val out: (String) -> Unit = ::println) {
    private val state = if (stateFile.exists()) JSONObject(stateFile.readText()) else JSONObject()
    private var relay: WebSocket? = null
    private var pc: PeerConnection? = null
    private var dc: DataChannel? = null
    private var session = ""
    private var authed = false
    private val ids = AtomicLong()
    private val chunks = HashMap<String, Array<String?>>()
    /** Authenticates as soon as the channel opens; tests may hold it back and call auth(). */
    @Volatile var autoAuth = true

    private fun save() = stateFile.writeText(state.toString())

    fun start(): Pc {
        relay = OkHttpClient().newWebSocket(Request.Builder().url("$relayUrl/ws").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val hello = JSONObject().put("type", "hello").put("role", "pc").put("name", name)
                    .put("deviceId", UUID.randomUUID().toString())
                if (code == null) hello.put("pairId", state.opt("pairId")).put("token", state.opt("token"))
                webSocket.send(hello.toString())
                if (code != null) webSocket.send(JSONObject().put("type", "pair.claim").put("code", code).put("name", name).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Pc) { onRelay(JSONObject(text)) }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = out("relay: ${t.message}")
        })
        return this
    }

    private fun signal(data: JSONObject) =
        relay?.send(JSONObject().put("type", "signal").put("data", data.put("session", session)).toString())

    private fun onRelay(m: JSONObject) {
        when (m.optString("type")) {
            "welcome" -> {
                out("relay: paired=${m.optBoolean("paired")} phoneOnline=${m.optBoolean("peerOnline")}")
                if (m.optBoolean("paired") && m.optBoolean("peerOnline")) offer()
            }
            "paired" -> {
                state.put("pairId", m.getString("pairId")).put("token", m.getString("token")).remove("secret")
                save()
                out("paired with ${m.optString("peerName")}")
            }
            "pair.error" -> out("pairing error: ${m.optString("message")}")
            "peer" -> {
                out("phone " + if (m.optBoolean("online")) "online" else "offline")
                if (m.optBoolean("online")) offer()
            }
            "unpaired" -> {
                state.remove("pairId"); state.remove("token"); state.remove("secret")
                save()
                out("unpaired by the phone")
            }
            "signal" -> {
                val d = m.getJSONObject("data")
                if (d.optString("session") != session) return
                when (d.optString("type")) {
                    "answer" -> pc?.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, d.getString("sdp")))
                    "candidate" -> pc?.addIceCandidate(IceCandidate(d.optString("sdpMid"), d.optInt("sdpMLineIndex"), d.getString("candidate")))
                    "error" -> out("phone: ${d.optString("message")}")
                }
            }
        }
    }

    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    private fun offer() {
        pc?.close()
        authed = false
        session = UUID.randomUUID().toString()
        val peer = PeerConnectionFactory.builder().createPeerConnectionFactory()
            .createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), Observer())!!
        pc = peer
        val channel = peer.createDataChannel("fyl", DataChannel.Init())
        dc = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() = synchronized(this@Pc) {
                when (channel.state()) {
                    DataChannel.State.OPEN -> if (autoAuth) auth() else out("link open")
                    DataChannel.State.CLOSED -> out("link closed")
                    else -> {}
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer?) {
                val bytes = ByteArray(buffer!!.data.remaining()).also { buffer.data.get(it) }
                synchronized(this@Pc) { onData(JSONObject(String(bytes, Charsets.UTF_8))) }
            }
        })
        peer.createOffer(object : Sdp() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                peer.setLocalDescription(Sdp(), sdp!!)
                signal(JSONObject().put("type", "offer").put("sdp", sdp.description).put("ice", JSONArray()))
            }
        }, MediaConstraints())
    }

    private inner class Observer : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate?) {
            signal(JSONObject().put("type", "candidate").put("candidate", candidate!!.sdp)
                .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) = out("connection: $newState")
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    }

    private fun fp(d: SessionDescription?): String {
        val g = Regex("a=fingerprint:(\\S+)\\s+([0-9A-Fa-f:]+)").find(d!!.description)!!.groupValues
        return "${g[1].lowercase()} ${g[2].uppercase()}"
    }

    private fun hmac(secret: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA256"))
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun transcript(who: String) = if (who == "desktop") "desktop|${fp(pc!!.localDescription)}|${fp(pc!!.remoteDescription)}"
        else "phone|${fp(pc!!.remoteDescription)}|${fp(pc!!.localDescription)}"

    fun send(o: JSONObject) = dc?.send(DataChannel.Buffer(java.nio.ByteBuffer.wrap(o.toString().toByteArray()), false))

    @Synchronized
    fun auth() {
        val msg = JSONObject().put("t", "auth").put("name", name)
        state.optString("secret").takeIf { it.isNotEmpty() }?.let { msg.put("mac", hmac(it, transcript("desktop"))) }
        out("link open, authenticating" + if (msg.has("mac")) " by HMAC" else " (first pairing)")
        send(msg)
    }

    private fun onData(m: JSONObject) {
        when (m.optString("t")) {
            "chunk" -> {
                val parts = chunks.getOrPut(m.getString("id")) { arrayOfNulls(m.getInt("n")) }
                parts[m.getInt("i")] = m.getString("d")
                if (parts.all { it != null }) {
                    chunks.remove(m.getString("id"))
                    onData(JSONObject(parts.joinToString("")))
                }
            }
            "auth.init" -> {
                state.put("secret", m.getString("secret"))
                save()
                send(JSONObject().put("t", "auth.ack").put("name", name))
                up(m)
            }
            "auth" -> if (m.optString("mac") == hmac(state.getString("secret"), transcript("phone"))) up(m)
                else out("SECURITY: the phone's MAC does not match").also { pc?.close() }
            "auth.fail" -> out("auth refused by the phone: ${m.optString("reason")}")
            "ping" -> send(JSONObject().put("t", "pong"))
            "res" -> out("response ${m.optLong("id")}: " + if (m.optBoolean("ok")) m.opt("d").toString() else "error ${m.optString("e")}")
            "evt" -> out("event ${m.optString("e")}: ${m.opt("d")}")
        }
    }

    private fun up(m: JSONObject) {
        authed = true
        out("linked to ${m.optString("name")} (version ${m.optString("version")})")
    }

    /** One line of input: `<method> <json params>`, `unpair` or `quit`. */
    @Synchronized
    fun command(line: String): Boolean {
        val (method, params) = line.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "{}" } }
        when {
            method == "quit" -> return false
            method == "unpair" -> {
                relay?.send(JSONObject().put("type", "unpair").toString())
                state.remove("pairId"); state.remove("token"); state.remove("secret")
                save()
                out("unpaired")
            }
            !authed -> out("not linked yet")
            method.isNotEmpty() -> send(JSONObject().put("t", "req").put("id", ids.incrementAndGet()).put("m", method)
                .put("p", runCatching { JSONObject(params) }.getOrElse { JSONObject() }))
        }
        return true
    }

    fun stop() {
        pc?.close()
        relay?.close(1000, null)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val pc = Pc(args[0], File(args[1]), args.getOrNull(2), args.getOrNull(3) ?: "PC de test").start()
            while (true) {
                val line = readLine() ?: break
                if (!pc.command(line)) break
            }
            pc.stop()
            System.exit(0)
        }
    }
}
