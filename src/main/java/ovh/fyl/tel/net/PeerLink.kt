/*
 * Answers WebRTC offers relayed from a desktop peer, runs a mutual HMAC handshake over the data
 * channel that peer opens, then carries JSON requests, responses, events and pings over it,
 * splitting large frames into chunks. handleSignal builds a PeerConnection from the filtered ICE
 * list in onOffer, applies the remote offer, flushes queued candidates and returns an answer
 * through Listener.sendSignal. PcObserver and ChannelObserver move every WebRTC callback onto exec
 * and drop it if pc or dc has since changed, so a superseded connection cannot act on its
 * successor. onRaw reassembles chunks and sends everything to onAuthMessage until authed becomes
 * true; after that it routes requests and pings. watchdog is meant to be called periodically to
 * expire chunks, send pings and drop silent links, and close resets all per-connection state on
 * every teardown path.
 */
package ovh.fyl.tel.net

import android.content.Context
import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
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
import ovh.fyl.tel.Prefs

/**
 * Couche pair-à-pair WebRTC + framing applicatif du protocole.
 *
 * Consomme les messages de signalisation (offer / candidate) et répond au PC,
 * reçoit le DataChannel ouvert par le PC, y effectue l'authentification HMAC,
 * puis expose respond() / sendEvent() et remonte les requêtes.
 *
 * Les messages dépassant le seuil sont chunkés (t:"chunk").
 */
class PeerLink(
    ctx: Context,
    private val exec: ScheduledExecutorService,
    private val prefs: Prefs,
    private val deviceName: () -> String,
    private val version: String,
    private val listener: Listener
) {
    /**
     * Callbacks coming from the observers reach this interface from tasks run on exec.
     */
    interface Listener {
        /** Envoyer un message de signalisation au PC via le relais. */
        fun sendSignal(data: JSONObject)

        /** Authentifié : la liaison est prête. */
        fun onLinkUp(peerName: String?)

        /** Liaison tombée (auth perdue ou DataChannel fermé). */
        fun onLinkDown()

        /** Chemin réseau déterminé ("lan" / "relay" / "direct") après connexion. */
        fun onConnType(type: String)

        /** Requête RPC reçue du PC. */
        fun onRequest(id: Long, method: String, params: JSONObject)

        /** Échec d'authentification irrécupérable. */
        fun onSecurityError(message: String)
    }

    companion object {
        private const val TAG = "FYL/Peer"
        /**
         * Measured with String.length, which counts UTF-16 units, not bytes: a 40000-character
         * frame goes out as pieces of 15000, 15000 and 10000, each wrapped in its own chunk
         * envelope.
         */
        private const val CHUNK = 15000 // caractères par message avant découpage
        /**
         * 4 MiB, or 4194304 bytes: push waits while the channel's queued outgoing data is above
         * this.
         */
        private const val MAX_BUFFERED = 4L * 1024 * 1024

        @Volatile
        private var initialized = false
    }

    private val appContext: Context = ctx.applicationContext
    /**
     * Built on the first offer, then reused for every later connection made by this instance.
     */
    private val factory: PeerConnectionFactory by lazy {
        if (!initialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .createInitializationOptions()
            )
            initialized = true
        }
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /**
     * The live connection. Callbacks compare their own connection with this field to find out
     * whether they are stale, and close sets it to null so every pending check fails.
     */
    private var pc: PeerConnection? = null
    private var dc: DataChannel? = null
    /**
     * Session id of the latest offer; candidates tagged with any other session are dropped.
     */
    private var session: String? = null
    private var authed = false
    /**
     * Set only after auth.init is sent on this connection, so an auth.ack without a preceding
     * auth.init is ignored.
     */
    private var awaitingAck = false
    private var connectedAt = 0L
    /**
     * Time of the last incoming text or channel open; watchdog closes the link when this is more
     * than 50 s old.
     */
    private var lastRx = 0L
    private var lastPing = 0L
    private var authTimeout: ScheduledFuture<*>? = null
    var connType: String? = null
        private set

    /**
     * Candidates cannot be added before the remote description exists, so until then they wait in
     * pendingCandidates.
     */
    private var remoteSet = false
    private val pendingCandidates = mutableListOf<IceCandidate>()
    /**
     * Partial messages, keyed by the sender's chunk id.
     */
    private val chunks = HashMap<String, Chunk>()

    /**
     * parts has one slot per piece; got counts filled slots, so a repeated piece is not counted
     * twice; at is used by watchdog to expire the entry after 60 s.
     */
    private class Chunk(val n: Int, val at: Long) {
        val parts = arrayOfNulls<String>(n)
        var got = 0
    }

    /**
     * No-op defaults, so each SDP step overrides only the callbacks it needs.
     */
    private abstract class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    /**
     * An open channel whose handshake has not finished is not up, so respond and sendEvent drop
     * anything sent during authentication.
     */
    val isUp: Boolean get() = authed && dc?.state() == DataChannel.State.OPEN

    /** True while a negotiation attempt is in flight or being set up. */
    fun negotiating(): Boolean = pc != null && !isUp

    // Serveurs ICE fournis par le PC.
    private var iceJson = JSONArray()

    /**
     * A null argument keeps the previous list; the list is read only when the next offer arrives.
     */
    fun setIce(arr: JSONArray?) {
        if (arr != null) iceJson = arr
    }

    /** Filtre les serveurs ICE selon la politique relais (TURN exclus si non autorisé). */
    private fun buildIceServers(allowRelay: Boolean): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        for (i in 0 until iceJson.length()) {
            val o = iceJson.optJSONObject(i) ?: continue
            val urlsAll = mutableListOf<String>()
            // "urls" may be a single string or an array; any other type leaves urlsAll empty, and
            // the entry is skipped below.
            when (val u = o.opt("urls")) {
                is JSONArray -> for (j in 0 until u.length()) urlsAll.add(u.optString(j))
                is String -> urlsAll.add(u)
            }
            // The prefix test is case-insensitive and also matches "turns:". With relay off,
            // ["stun:a", "turn:b"] keeps only "stun:a", and an entry whose URLs are all TURN
            // disappears.
            val urls = if (allowRelay) urlsAll else urlsAll.filterNot { it.startsWith("turn", ignoreCase = true) }
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            // Credentials are set only when the keys are present.
            if (o.has("username")) b.setUsername(o.optString("username"))
            if (o.has("credential")) b.setPassword(o.optString("credential"))
            out.add(b.createIceServer())
        }
        return out
    }

    // ------------------------------------------------------------ signaling
    fun handleSignal(data: JSONObject) {
        // Offers carry no session check: each one replaces whatever connection exists. Unknown
        // types are ignored.
        when (data.optString("type")) {
            "offer" -> onOffer(data)
            "candidate" -> {
                if (data.optString("session") != session) return
                val c = IceCandidate(
                    data.optString("sdpMid"),
                    data.optInt("sdpMLineIndex"),
                    data.optString("candidate")
                )
                // Once the remote description is set, candidates go straight to the connection;
                // before that they are queued in arrival order.
                if (remoteSet) pc?.addIceCandidate(c) else pendingCandidates.add(c)
            }
        }
    }

    private fun onOffer(data: JSONObject) {
        // Removes the previous connection first. notify is false, so onLinkDown fires only if that
        // connection had been authenticated.
        close(false)
        val sid = data.optString("session").also { session = it }
        // "relay" : autorise ou non les serveurs TURN.
        val servers = buildIceServers(data.optBoolean("relay", true))
        val config = PeerConnection.RTCConfiguration(servers).apply {
            // Keeps gathering after the first round, so candidates found later, for example after
            // a network change, are still trickled out through onIceCandidate.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // The observer exists before the connection, so owner is filled in afterwards; until then
        // current() is false and early callbacks are ignored.
        val observer = PcObserver(sid)
        val peer = factory.createPeerConnection(config, observer)
        // On failure the desktop gets an error signal for this session, and pc remains null from
        // the close above.
        if (peer == null) {
            listener.sendSignal(JSONObject().put("type", "error").put("session", sid)
                .put("message", "createPeerConnection a échoué"))
            return
        }
        observer.owner = peer
        pc = peer
        peer.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                // SDP callbacks run on a WebRTC thread; this work moves to exec and is skipped if
                // a newer offer has replaced this connection.
                exec.execute {
                    if (pc != peer) return@execute
                    remoteSet = true
                    // Queued candidates are applied only after the remote description succeeds,
                    // and the queue is cleared before the answer is created.
                    pendingCandidates.forEach { peer.addIceCandidate(it) }
                    pendingCandidates.clear()
                    createAnswer(peer, sid)
                }
            }

            override fun onSetFailure(error: String?) = fail(peer, sid, "offre refusée : $error")
        }, SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")))
    }

    private fun createAnswer(peer: PeerConnection, sid: String) {
        peer.createAnswer(object : SdpAdapter() {
            // A null description ends the chain with no error signal.
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                peer.setLocalDescription(object : SdpAdapter() {
                    override fun onSetSuccess() {
                        exec.execute {
                            if (pc != peer) return@execute
                            // The answer is sent only after it has been applied locally, tagged
                            // with the session of the offer it answers.
                            listener.sendSignal(JSONObject().put("type", "answer")
                                .put("session", sid).put("sdp", sdp.description))
                        }
                    }

                    override fun onSetFailure(error: String?) = fail(peer, sid, "réponse locale : $error")
                }, sdp)
            }

            override fun onCreateFailure(error: String?) = fail(peer, sid, "création de la réponse : $error")
        }, MediaConstraints())
    }

    /**
     * Logs right away on the calling thread; the error signal and teardown happen on exec.
     */
    private fun fail(peer: PeerConnection, sid: String, message: String) {
        Log.w(TAG, message)
        exec.execute {
            // A connection already replaced by a newer offer must not close its successor.
            if (pc != peer) return@execute
            listener.sendSignal(JSONObject().put("type", "error").put("session", sid).put("message", message))
            close(true)
        }
    }

    private inner class PcObserver(private val sid: String) : PeerConnection.Observer {
        @Volatile
        var owner: PeerConnection? = null

        /**
         * False until owner is assigned, and false again once pc points to another connection or
         * to null.
         */
        private fun current(): Boolean = owner != null && pc == owner

        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            exec.execute {
                if (!current()) return@execute
                listener.sendSignal(JSONObject().put("type", "candidate").put("session", sid)
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex))
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            exec.execute {
                if (!current()) return@execute
                when (newState) {
                    // Once connected, the path type is measured here and measured again after
                    // authentication.
                    PeerConnection.PeerConnectionState.CONNECTED -> updateConnType()
                    // DISCONNECTED and other states fall through unchanged; only FAILED and CLOSED
                    // tear the link down.
                    PeerConnection.PeerConnectionState.FAILED,
                    PeerConnection.PeerConnectionState.CLOSED -> close(true)
                    else -> {}
                }
            }
        }

        override fun onDataChannel(channel: DataChannel?) {
            channel ?: return
            exec.execute {
                // A channel announced by a stale connection is closed at once rather than left
                // open.
                if (!current()) {
                    runCatching { channel.close() }
                    return@execute
                }
                // Un seul canal par session : un canal entrant remplace le précédent
                // (jamais deux observateurs branchés sur des canaux distincts).
                dc?.let { old -> if (old != channel) runCatching { old.unregisterObserver(); old.close() } }
                dc = channel
                channel.registerObserver(ChannelObserver(channel))
                // The channel may already be open before the observer is attached, in which case
                // its OPEN transition will not be reported, so the auth timer is started here
                // instead.
                if (channel.state() == DataChannel.State.OPEN) onChannelOpen()
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    }

    private inner class ChannelObserver(private val channel: DataChannel) : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) {}

        override fun onStateChange() {
            // The state is read on the callback thread, so the task acts on the state that raised
            // this callback.
            val state = channel.state()
            exec.execute {
                if (dc != channel) return@execute
                when (state) {
                    DataChannel.State.OPEN -> onChannelOpen()
                    DataChannel.State.CLOSED -> close(true)
                    else -> {}
                }
            }
        }

        override fun onMessage(buffer: DataChannel.Buffer?) {
            // Binary frames are ignored; only UTF-8 text is handled.
            if (buffer == null || buffer.binary) return
            // The bytes are copied out on the callback thread, and only the decoded string moves
            // over to exec.
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data.get(bytes)
            val text = String(bytes, Charsets.UTF_8)
            exec.execute { if (dc == channel) onRaw(text) }
        }
    }

    // ------------------------------------------------------------ DC framing
    private fun onChannelOpen() {
        // The silence timer starts counting from channel open, not from the last message of a
        // previous link.
        lastRx = System.currentTimeMillis()
        // Le PC a 20 s pour authentifier le lien.
        authTimeout?.cancel(false)
        // If the handshake has not finished 20 s after open, the link is closed; onAuthed and
        // close cancel this task.
        authTimeout = exec.schedule({ if (!authed) close(true) }, 20, TimeUnit.SECONDS)
    }

    private fun onRaw(text: String) {
        lastRx = System.currentTimeMillis()
        // lastRx is updated before parsing, so even text that is not valid JSON keeps the link
        // from being counted as silent.
        var msg = runCatching { JSONObject(text) }.getOrNull() ?: return

        // Reassemble chunks.
        if (msg.optString("t") == "chunk") {
            val id = msg.optString("id")
            val n = msg.optInt("n")
            val i = msg.optInt("i")
            // Rejects out-of-range headers: n must be between 1 and 10000 and i in 0..n-1, so n=3
            // with i=3 is dropped.
            if (n <= 0 || n > 10000 || i !in 0 until n) return
            val c = chunks.getOrPut(id) { Chunk(n, System.currentTimeMillis()) }
            // The first piece seen for an id fixes n; a later piece claiming a different count is
            // ignored.
            if (n != c.n || i !in 0 until c.n) return
            if (c.parts[i] == null) {
                c.parts[i] = msg.optString("d")
                c.got++
            }
            if (c.got < c.n) return
            chunks.remove(id)
            // Pieces are joined in index order. The entry is removed before parsing, so an
            // unparsable result is discarded completely.
            msg = runCatching { JSONObject(c.parts.joinToString("")) }.getOrNull() ?: return
        }

        // Until authenticated, every message, reassembled ones included, goes only to the
        // handshake; requests and pings are ignored.
        if (!authed) {
            onAuthMessage(msg)
            return
        }
        // Unknown t values are ignored; a ping is answered with a pong.
        when (msg.optString("t")) {
            "req" -> listener.onRequest(
                msg.optLong("id"),
                msg.optString("m"),
                msg.optJSONObject("p") ?: JSONObject()
            )
            "ping" -> sendRaw(JSONObject().put("t", "pong"))
        }
    }

    private fun fingerprint(sdp: String?): String {
        // Only the first a=fingerprint line is used. "a=fingerprint:SHA-256 ab:cd" gives "sha-256
        // AB:CD"; with no such line the result is empty.
        val m = Regex("a=fingerprint:(\\S+)\\s+([0-9A-Fa-f:]+)").find(sdp ?: "") ?: return ""
        return "${m.groupValues[1].lowercase()} ${m.groupValues[2].uppercase()}"
    }

    /**
     * The key is Base64-decoded, and the output is 64 lowercase hex characters for the 32-byte
     * SHA-256 MAC.
     */
    private fun hmac(secretB64: String, message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(Base64.decode(secretB64, Base64.NO_WRAP), "HmacSHA256"))
        return mac.doFinal(message.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun onAuthMessage(msg: JSONObject) {
        // A message that arrives with no connection present is ignored.
        val peer = pc ?: return
        // Empreintes de la session courante = preuve d'appartenance à cette session.
        val localFp = fingerprint(peer.localDescription?.description)
        val remoteFp = fingerprint(peer.remoteDescription?.description)
        when (msg.optString("t")) {
            "auth" -> {
                // isNull is true both for a missing key and for JSON null; either one means the
                // desktop is asking to pair rather than proving a key.
                val mac = if (msg.isNull("mac")) null else msg.optString("mac")
                if (mac != null) {
                    // Re-auth. On accepte la transcription avec la clé ÉTABLIE ou avec la
                    // clé candidate ; la clé candidate n'est promue qu'après preuve d'identité.
                    val candidates = listOfNotNull(prefs.secret, prefs.pendingSecret)
                    val key = candidates.firstOrNull { hmac(it, "desktop|$remoteFp|$localFp") == mac }
                    if (key == null) {
                        sendRaw(JSONObject().put("t", "auth.fail").put("reason", "mismatch"))
                        listener.onSecurityError("Vérification de sécurité échouée : le PC n'a pas pu prouver son identité. Ré-associez vos appareils.")
                        close(true)
                        return
                    }
                    // Matching the pending key proves that the desktop stored the secret from
                    // auth.init, so it becomes the trusted key and the pending slot is cleared.
                    if (key != prefs.secret) {
                        // Le PC a prouvé la clé candidate : on la promeut.
                        prefs.secret = key
                        prefs.pendingSecret = null
                    }
                    // Preuve téléphone→PC : rend le handshake MUTUEL.
                    sendRaw(JSONObject().put("t", "auth")
                        .put("mac", hmac(key, "phone|$localFp|$remoteFp"))
                        .put("name", deviceName())
                        .put("version", version))
                    // The desktop's auth message supplies the peer name passed to onLinkUp.
                    onAuthed(msg)
                    return
                }
                // A pairing request is refused while a trusted secret exists, so a desktop that
                // has lost the key cannot silently replace it.
                if (prefs.secret != null) {
                    // Le PC demande un nouvel appairage alors que ce mobile a déjà une clé
                    // de confiance : on refuse de la remplacer silencieusement.
                    // L'utilisateur doit ré-associer explicitement.
                    sendRaw(JSONObject().put("t", "auth.fail").put("reason", "reset"))
                    listener.onSecurityError("Le PC ne possède plus la clé de confiance (réinstallé ?). Ré-associez vos appareils.")
                    close(true)
                    return
                }
                // Première association : génère une clé aléatoire, l'envoie au PC et
                // se marque en attente de confirmation.
                val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val b64 = Base64.encodeToString(secret, Base64.NO_WRAP)
                prefs.pendingSecret = b64
                awaitingAck = true
                sendRaw(JSONObject().put("t", "auth.init")
                    .put("secret", b64)
                    .put("name", deviceName())
                    .put("version", version))
            }
            "auth.ack" -> if (awaitingAck) {
                awaitingAck = false
                // The pending key is promoted without a MAC check; the ack itself is taken as
                // confirmation.
                prefs.secret = prefs.pendingSecret // appairage confirmé
                prefs.pendingSecret = null
                onAuthed(msg)
            }
        }
    }

    /**
     * Stops the 20 s timer before marking the link authenticated. A blank or missing name is
     * passed as null.
     */
    private fun onAuthed(msg: JSONObject) {
        authTimeout?.cancel(false)
        authed = true
        connectedAt = System.currentTimeMillis()
        val name = msg.optString("name").takeIf { it.isNotBlank() }
        listener.onLinkUp(name)
        updateConnType()
    }

    private fun updateConnType() {
        val peer = pc ?: return
        // getStats answers asynchronously; the result is applied on exec, and only if this
        // connection is still current.
        peer.getStats { report ->
            // Retrouver la paire ICE sélectionnée :
            // (1) via le type "transport" + selectedCandidatePairId,
            // (2) repli : candidate-pair nominated+succeeded.
            val transport = report.statsMap.values.firstOrNull { it.type == "transport" }
            // The transport entry's selectedCandidatePairId is tried first, then any candidate
            // pair that is both nominated and succeeded.
            var pair = transport?.members?.get("selectedCandidatePairId")
                ?.let { report.statsMap[it.toString()] }
            if (pair == null) {
                pair = report.statsMap.values.firstOrNull {
                    it.type == "candidate-pair" && it.members["nominated"] == true &&
                        it.members["state"] == "succeeded"
                }
            }
            if (pair == null) return@getStats
            val local = pair.members["localCandidateId"]?.let { report.statsMap[it.toString()] }
                ?.members?.get("candidateType")?.toString()
            val remote = pair.members["remoteCandidateId"]?.let { report.statsMap[it.toString()] }
                ?.members?.get("candidateType")?.toString()
            // Une paire qui traverse un relais = relay ; host↔host = réseau local ;
            // sinon "direct".
            val t = when {
                // Example: a host local candidate with a relay remote gives "relay", host with
                // host gives "lan", and host with srflx, or any unknown type, gives "direct".
                local == "relay" || remote == "relay" -> "relay"
                local == "host" && remote == "host" -> "lan"
                else -> "direct"
            }
            exec.execute {
                // The listener hears only about changes, not a repeat of the same type.
                if (pc == peer && connType != t) {
                    connType = t
                    listener.onConnType(t)
                }
            }
        }
    }

    // ------------------------------------------------------------ send / chunk
    private fun sendRaw(obj: JSONObject): Boolean {
        // Returns false when there is no channel or it is not open, so the message is dropped.
        val channel = dc ?: return false
        if (channel.state() != DataChannel.State.OPEN) return false
        val text = obj.toString()
        // A frame of exactly 15000 characters still goes out whole.
        if (text.length <= CHUNK) return push(channel, text)
        // A fresh id per large frame lets the receiver keep several reassemblies apart. Pieces go
        // out in order, and the first failed push stops the rest and returns false.
        val id = UUID.randomUUID().toString()
        val pieces = splitSafe(text, CHUNK)
        for (i in pieces.indices) {
            val msg = JSONObject().put("t", "chunk").put("id", id)
                .put("i", i).put("n", pieces.size).put("d", pieces[i]).toString()
            if (!push(channel, msg)) return false
        }
        return true
    }

    private fun push(channel: DataChannel, text: String): Boolean {
        var waited = 0
        // Polls every 20 ms, for at most 15000 ms in total, then sends anyway. The wait blocks the
        // calling thread, which is exec for respond, sendEvent and watchdog, so other queued tasks
        // wait too.
        while (channel.bufferedAmount() > MAX_BUFFERED && waited < 15000) {
            Thread.sleep(20)
            waited += 20
        }
        val buf = ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
        // binary=false sends a text frame, which is the only kind the receiving side of onMessage
        // handles.
        return channel.send(DataChannel.Buffer(buf, false))
    }

    /** Découpe une chaîne en morceaux ≤ size caractères, sans jamais scinder une paire de substitution (emoji). */
    private fun splitSafe(s: String, size: Int): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            // With size 4, "abc😀d" has a high surrogate at index 3, so end drops from 4 to 3 and
            // the pieces are "abc" and "😀d".
            var end = minOf(i + size, s.length)
            // Ne jamais couper entre la moitié haute et basse d'une paire de substitution.
            if (end < s.length && Character.isHighSurrogate(s[end - 1])) end--
            out.add(s.substring(i, end))
            i = end
        }
        return out
    }

    // ------------------------------------------------------------ responses
    fun respond(id: Long, ok: Boolean, data: Any?, error: String?) {
        // Dropped if the link is not up. A null success payload becomes {}, and a null error
        // becomes "Erreur".
        exec.execute {
            if (!isUp) return@execute
            val msg = JSONObject().put("t", "res").put("id", id).put("ok", ok)
            if (ok) msg.put("d", data ?: JSONObject()) else msg.put("e", error ?: "Erreur")
            sendRaw(msg)
        }
    }

    fun sendEvent(name: String, data: JSONObject) {
        // Like respond, events are sent only while authenticated with an open channel.
        exec.execute {
            if (!isUp) return@execute
            sendRaw(JSONObject().put("t", "evt").put("e", name).put("d", data))
        }
    }

    // ------------------------------------------------------------ watchdog/close
    /** Purge des morceaux périmés, ping + détection de liaison morte. */
    fun watchdog() {
        // Expired chunk entries are purged even when the link is down.
        val now = System.currentTimeMillis()
        chunks.entries.removeAll { now - it.value.at > 60_000 }
        if (!isUp) return
        // Any incoming text, including a reply to this ping, refreshes lastRx and resets this 50 s
        // limit.
        if (now - lastRx > 50_000) {
            Log.i(TAG, "Liaison silencieuse, fermeture")
            close(true)
            return
        }
        // At most one ping per 15 s, sent only while the link is up.
        if (now - lastPing > 15_000) {
            lastPing = now
            sendRaw(JSONObject().put("t", "ping"))
        }
    }

    fun close(notify: Boolean) {
        // Read before reset, so a link that was authenticated always produces onLinkDown, even
        // with notify false.
        val wasUp = authed
        authTimeout?.cancel(false)
        authed = false
        awaitingAck = false
        remoteSet = false
        pendingCandidates.clear()
        chunks.clear()
        connType = null
        dc?.let { channel ->
            runCatching {
                // The observer is detached before closing, so the channel's own CLOSED callback
                // cannot re-enter close; runCatching ignores errors from a channel that is already
                // closed.
                channel.unregisterObserver()
                channel.close()
                channel.dispose()
            }
        }
        dc = null
        pc?.let { peer ->
            runCatching {
                peer.close()
                peer.dispose()
            }
        }
        // Clearing pc makes every pending pc == peer check fail, which silences late callbacks
        // from this connection.
        pc = null
        if (notify || wasUp) listener.onLinkDown()
    }
}
