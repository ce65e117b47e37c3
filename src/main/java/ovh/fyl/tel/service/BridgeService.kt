/*
 * Keeps the phone's bridge alive as a foreground service. It holds a WebSocket to the relay for
 * pairing, presence and signalling, passes signal messages to PeerLink, and answers the PC's
 * requests over that link with SMS and device status data. Relay callbacks, retries and the
 * five-second watchdog are all queued on the single-thread exec through later(). Each relay
 * callback first checks that its socket is still the current ws, so late events from a replaced
 * connection do nothing. State for the UI goes through BridgeState.update, and stateListener
 * redraws the ongoing notification from every snapshot. onCreate builds prefs, the repos, status
 * and peer before the first connect is queued. onDestroy detaches the listeners, then closes the
 * link and socket on exec and waits up to two seconds for that.
 */
package ovh.fyl.tel.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import ovh.fyl.tel.BridgeState
import ovh.fyl.tel.MainActivity
import ovh.fyl.tel.Notifications
import ovh.fyl.tel.Prefs
import ovh.fyl.tel.net.PeerLink
import ovh.fyl.tel.phone.ContactsRepo
import ovh.fyl.tel.phone.DeviceStatus
import ovh.fyl.tel.phone.SmsRepo
import ovh.fyl.tel.update.Updater

/**
 * Service de premier plan : garde la connexion au serveur relais (appairage, présence,
 * signalisation), la liaison directe avec le PC (PeerLink) et répond aux requêtes du PC.
 *
 * All link work runs on exec, a single thread, because PeerLink is not thread-safe; update checks
 * block on downloads and get their own thread.
 */
class BridgeService : Service() {

    // Pending retries and timers are dropped once the service is destroyed.
    private val exec = ScheduledThreadPoolExecutor(1).apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    /**
     * Updater.check blocks on network downloads, so it gets a separate thread and never stalls the
     * link thread. shutdownNow in onDestroy interrupts a check that is still running.
     */
    private val updates = Executors.newSingleThreadScheduledExecutor()
    /**
     * The relay WebSocket and the updater share this client. The 30-second ping interval makes
     * OkHttp ping the socket, so a relay that stops answering is reported through onFailure and
     * leads to a reconnect.
     */
    private val http = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()

    /**
     * All five are assigned in onCreate before any task is queued on exec; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: Prefs
    private lateinit var contacts: ContactsRepo
    private lateinit var sms: SmsRepo
    private lateinit var status: DeviceStatus
    private lateinit var peer: PeerLink

    /**
     * The current relay socket. It is null while disconnected and between a loss and the next
     * retry. Relay callbacks compare their own socket to it to ignore replaced connections.
     */
    private var ws: WebSocket? = null
    /**
     * The address ws was opened with. ACTION_RECONNECT compares it with prefs.serverUrl to skip
     * reconnecting when the address has not changed.
     */
    private var wsUrl: String? = null
    /**
     * The pending reconnect. connect and onDestroy cancel it, so at most one retry is waiting at a
     * time.
     */
    private var retry: ScheduledFuture<*>? = null
    /**
     * Seconds before the next reconnect attempt. relayLost doubles it up to 60, and a welcome
     * message or an explicit reconnect resets it to 1.
     */
    private var retryDelay = 1L
    /**
     * Created the first time keepAwake is on, then reused by later applySettings calls.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Kept as a field so the same function instance can be handed to BridgeState.unlisten in
     * onDestroy. Each snapshot re-posts the notification under the same id, which updates it in
     * place.
     */
    private val stateListener: (BridgeState.Snapshot) -> Unit = {
        getSystemService(NotificationManager::class.java).notify(Notifications.ID_SERVICE, notification(it))
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        contacts = ContactsRepo(this)
        // SmsRepo is given the contacts repo so it can attach names to numbers.
        sms = SmsRepo(this, contacts)
        sms.register()
        // DeviceStatus's change callback goes through later, so onStatusChange runs on exec and is
        // dropped once exec has shut down.
        status = DeviceStatus(this) { later { onStatusChange() } }
        // PeerLink is handed the same exec that runs relay messages. It reads the device name
        // through a lambda each time it needs it.
        peer = PeerLink(this, exec, prefs, { status.deviceName() }, VERSION, LinkListener())
        // The companion start() uses startForegroundService, and Android requires startForeground
        // shortly after such a start, so it is called here before any network work.
        startForeground(Notifications.ID_SERVICE, notification(BridgeState.snap))
        BridgeState.listen(stateListener)
        status.start()
        // Acquires the wake lock right away if keepAwake is already set.
        applySettings()
        // The first connection runs on exec like every later reconnect.
        exec.execute { connect() }
        // Chien de garde de la liaison : purge des morceaux, ping, liaison muette.
        exec.scheduleWithFixedDelay({ peer.watchdog() }, 5, 5, TimeUnit.SECONDS)
        // An initial delay of 0 checks once at startup, then every 12 hours, always on the updates
        // thread.
        updates.scheduleWithFixedDelay({ Updater.check(this, http) }, 0, 12, TimeUnit.HOURS)
        // Assigned last, so getInstance returns the service only after every field above has been
        // set.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RECONNECT -> exec.execute {
                // Déjà connecté à cette adresse : rien à refaire (un code en attente reste valable).
                if (ws != null && wsUrl == prefs.serverUrl && BridgeState.snap.server) return@execute
                // A deliberate reconnect starts the backoff over at one second.
                retryDelay = 1
                connect()
            }
            ACTION_PAIR -> exec.execute {
                // send returns false when there is no socket or OkHttp refuses the message. In
                // that case the error shows at once instead of waiting for a code that will never
                // come.
                if (!send(JSONObject().put("type", "pair.request"))) {
                    BridgeState.update { it.copy(pairCode = null, pairError = "Serveur injoignable, réessayez.") }
                }
            }
            ACTION_PAIR_CANCEL -> exec.execute {
                // The cancel is sent best-effort; the local code is cleared whether or not the
                // relay received it.
                send(JSONObject().put("type", "pair.cancel"))
                BridgeState.update { it.copy(pairCode = null, pairExpiresAt = 0) }
            }
            ACTION_UNPAIR -> exec.execute {
                // The local pairing is forgotten even when the unpair message could not be sent.
                send(JSONObject().put("type", "unpair"))
                forgetPairing()
            }
            // Runs on the calling thread rather than exec; it only touches the wake lock.
            ACTION_APPLY_SETTINGS -> applySettings()
            ACTION_CHECK_UPDATE -> updates.execute { Updater.check(this, http) }
        }
        // START_STICKY has the system recreate the service after it is killed. The intent is then
        // null, which matches no branch above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so callers such as the SMS path stop reaching a service that is being
        // torn down.
        instance = null
        BridgeState.unlisten(stateListener)
        status.stop()
        sms.unregister()
        // Queued behind any work already waiting, so the link and socket close after that work
        // runs.
        exec.execute {
            retry?.cancel(false)
            peer.close(false)
            ws?.close(1000, null)
            ws = null
        }
        // After shutdown the periodic watchdog stops and later() queues nothing more, while tasks
        // already queued, including the close above, still run.
        exec.shutdown()
        // Lets the link close and the relay hear of it before the service is gone.
        exec.awaitTermination(2, TimeUnit.SECONDS)
        updates.shutdownNow()
        // Released only if held, since releasing a wake lock that is not held throws.
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ------------------------------------------------------------ réglages
    private fun applySettings() {
        if (prefs.keepAwake) {
            val lock = wakeLock ?: getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fyl:bridge").also { wakeLock = it }
            // Wake locks are reference-counted by default. Acquiring an already-held lock again
            // would then need two releases before it is really freed.
            if (!lock.isHeld) lock.acquire()
        } else {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
    }

    private fun notification(s: BridgeState.Snapshot): Notification {
        // The order of the branches picks the text. An unpaired phone always reads "Aucun PC
        // associé". A connected direct link comes next, so a paired phone with p2p "connected" and
        // server false still shows "Connecté à …".
        val text = when {
            !s.paired -> "Aucun PC associé"
            // The name falls back from the snapshot to the saved preference, then to a generic
            // label.
            s.p2p == "connected" -> "Connecté à ${s.peerName ?: prefs.peerName ?: "votre PC"}"
            !s.server -> "Hors ligne — reconnexion…"
            else -> "En attente du PC"
        }
        // Recent Android versions reject a PendingIntent that declares no mutability flag, so it
        // is marked immutable.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, Notifications.CH_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("FYL Tel")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    // ------------------------------------------------------------ relais
    private fun connect() {
        // Cancelling the pending retry keeps a manual connect from being followed by a second,
        // scheduled one.
        retry?.cancel(false)
        retry = null
        // Once ws points elsewhere, callbacks from the old socket fail their ws == webSocket check
        // and are ignored.
        ws?.close(1000, null)
        ws = null
        wsUrl = prefs.serverUrl
        // A new connection voids the code the server gave the old one.
        BridgeState.update { it.copy(pairCode = null, pairExpiresAt = 0) }
        // An address OkHttp cannot parse, such as one without a scheme, makes url() throw. That
        // case is treated like a lost connection, so retries continue with backoff, and each
        // connect rereads the address.
        val request = runCatching { Request.Builder().url(prefs.serverUrl + "/ws").build() }.getOrElse {
            relayLost()
            return
        }
        // newWebSocket returns at once; the connection opens in the background and reports through
        // RelayListener.
        ws = http.newWebSocket(request, RelayListener())
    }

    private fun relayLost() {
        ws = null
        BridgeState.update { it.copy(server = false, peerOnline = false) }
        // Délai croissant : 1, 2, 4… jusqu'à 60 s.
        retry = exec.schedule({ connect() }, retryDelay, TimeUnit.SECONDS)
        // Each wait uses the value from before the doubling, so the waits run 1, 2, 4, 8, 16, 32
        // seconds, then 60 for every retry after that, not 64.
        retryDelay = (retryDelay * 2).coerceAtMost(60)
    }

    /** Runs task on exec; callbacks that arrive once the service is destroyed are dropped. */
    private fun later(task: () -> Unit) {
        // execute throws RejectedExecutionException once exec has shut down. runCatching covers
        // the gap between the isShutdown test and the call.
        if (!exec.isShutdown) runCatching { exec.execute(task) }
    }

    /**
     * Returns false when there is no socket, letting callers report an unreachable relay.
     */
    private fun send(msg: JSONObject): Boolean = ws?.send(msg.toString()) ?: false

    /**
     * OkHttp calls these methods on its own threads. Each one hands its work to exec through later
     * before touching ws or service state.
     */
    private inner class RelayListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            later {
                // Ignores an open event from a socket that connect has already replaced.
                if (ws != webSocket) return@later
                // The hello identifies the phone by deviceId and name and presents the saved
                // pairId and token.
                webSocket.send(JSONObject().put("type", "hello").put("role", "phone")
                    .put("deviceId", prefs.deviceId).put("name", status.deviceName())
                    .put("pairId", prefs.pairId).put("token", prefs.token).toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Parsing happens on the OkHttp thread; text that is not valid JSON is dropped without
            // a reply.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            later { if (ws == webSocket) onRelay(msg) }
        }

        /**
         * A clean close and a failure are handled alike: a reconnect is scheduled, but only if
         * this is still the current socket.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)

        private fun lost(webSocket: WebSocket) {
            later { if (ws == webSocket) relayLost() }
        }
    }

    private fun onRelay(msg: JSONObject) {
        when (msg.optString("type")) {
            "welcome" -> {
                // A welcome proves the relay is reachable, so the next outage backs off from one
                // second again.
                retryDelay = 1
                val paired = msg.optBoolean("paired")
                // Le serveur ne connaît plus notre appairage : on l'oublie aussi.
                if (!paired && prefs.isPaired) forgetPairing()
                BridgeState.update {
                    it.copy(server = true, paired = paired, peerOnline = msg.optBoolean("peerOnline"),
                        peerName = prefs.peerName)
                }
            }
            "pair.code" -> BridgeState.update {
                // optLong returns 0 when expiresAt is missing, and a pending error is cleared by
                // the new code.
                it.copy(pairCode = msg.optString("code"), pairExpiresAt = msg.optLong("expiresAt"), pairError = null)
            }
            "pair.error" -> BridgeState.update {
                // Falls back to "Erreur" when the message has no text.
                it.copy(pairCode = null, pairExpiresAt = 0, pairError = msg.optString("message", "Erreur"))
            }
            "paired" -> {
                // A missing or blank peerName is stored as null.
                val name = msg.optString("peerName").takeIf { it.isNotBlank() }
                // getString makes pairId and token required. If either is missing, a JSONException
                // ends the message before anything is saved.
                prefs.savePairing(msg.getString("pairId"), msg.getString("token"), name)
                // Un nouveau PC : l'ancienne liaison ne vaut plus.
                peer.close(false)
                BridgeState.update {
                    it.copy(paired = true, peerName = name, pairCode = null, pairExpiresAt = 0, pairError = null,
                        error = null)
                }
            }
            "unpaired" -> forgetPairing()
            "peer" -> BridgeState.update { it.copy(peerOnline = msg.optBoolean("online")) }
            "signal" -> msg.optJSONObject("data")?.let {
                // The message's ice array is given to PeerLink before the signal itself, so
                // handleSignal works with it already set.
                peer.setIce(it.optJSONArray("ice"))
                peer.handleSignal(it)
            }
        }
    }

    /**
     * Reached from a local unpair, from the relay's "unpaired" message, and from a welcome that no
     * longer knows the pairing.
     */
    private fun forgetPairing() {
        prefs.clearPairing()
        peer.close(false)
        BridgeState.update {
            it.copy(paired = false, peerName = null, peerOnline = false, p2p = "off", connType = null)
        }
    }

    // ------------------------------------------------------------ PC
    private inner class LinkListener : PeerLink.Listener {
        /**
         * Signals to the PC are wrapped as a relay "signal" message; they are dropped if the relay
         * socket is down.
         */
        override fun sendSignal(data: JSONObject) {
            send(JSONObject().put("type", "signal").put("data", data))
        }

        override fun onLinkUp(peerName: String?) {
            // Saved so later notifications can name the PC even when the snapshot has no name.
            if (peerName != null) prefs.peerName = peerName
            // A null name keeps the one already in the snapshot.
            BridgeState.update { it.copy(p2p = "connected", peerName = peerName ?: it.peerName, error = null) }
        }

        override fun onLinkDown() {
            BridgeState.update { it.copy(p2p = "off", connType = null) }
        }

        override fun onConnType(type: String) {
            BridgeState.update { it.copy(connType = type) }
        }

        override fun onRequest(id: Long, method: String, params: JSONObject) = handleRequest(id, method, params)

        /**
         * The problem appears both in BridgeState.error and as an alert. The fixed ID_ALERT makes
         * a new refusal replace the previous alert.
         */
        override fun onSecurityError(message: String) {
            BridgeState.update { it.copy(error = message) }
            val n = NotificationCompat.Builder(this@BridgeService, Notifications.CH_ALERTS)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Liaison avec le PC refusée")
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .build()
            getSystemService(NotificationManager::class.java).notify(Notifications.ID_ALERT, n)
        }
    }

    /**
     * Each request is answered once: with data on success, or with the exception's message on any
     * failure, including an unknown method.
     */
    private fun handleRequest(id: Long, method: String, p: JSONObject) {
        try {
            val data: Any = when (method) {
                "sms.threads" -> sms.threads(p.optInt("limit", 50))
                "sms.messages" -> sms.messages(
                    p.optString("threadId"), p.optLong("before").takeIf { it > 0 }, p.optInt("limit", 50),
                )
                "sms.send" -> {
                    // sms.send answers at once with the ref. The real outcome comes later as an
                    // sms.sent event carrying the same ref, so the PC can match the two.
                    val ref = p.optString("ref")
                    sms.send(p.optString("to"), p.optString("body"), ref) { ok, error ->
                        peer.sendEvent("sms.sent", JSONObject().put("ref", ref).put("ok", ok).put("error", error))
                    }
                    JSONObject().put("ref", ref)
                }
                "status" -> status.snapshot()
                else -> throw IllegalArgumentException("Méthode inconnue : $method")
            }
            // A missing or non-positive before is passed as null, and limits default to 50 when
            // absent.
            peer.respond(id, true, data, null)
        } catch (e: Exception) {
            peer.respond(id, false, null, e.message)
        }
    }

    private fun onStatusChange() {
        val s = status.snapshot()
        BridgeState.update {
            // btAudio stays null when the snapshot lacks the key, which keeps "unknown" apart from
            // false. An empty btName also becomes null.
            it.copy(btAudio = if (s.has("btAudio")) s.getBoolean("btAudio") else null,
                btName = s.optString("btName").takeIf { n -> n.isNotEmpty() })
        }
        // The whole status snapshot is pushed to the PC as a "status" event.
        peer.sendEvent("status", s)
    }

    /** Appelé par SmsReceiver : transmet le SMS reçu au PC. */
    fun onSmsReceived(address: String, body: String, ts: Long) {
        val evt = JSONObject().put("address", address).put("body", body).put("date", ts)
        // The name is added only when the lookup finds one. It returns null without READ_CONTACTS
        // or for an unknown number.
        contacts.nameFor(address)?.let { evt.put("name", it) }
        peer.sendEvent("sms", evt)
    }

    companion object {
        /**
         * Passed to PeerLink as the app's link version.
         */
        const val VERSION = "1.0.0"
        const val ACTION_RECONNECT = "ovh.fyl.tel.RECONNECT"
        const val ACTION_PAIR = "ovh.fyl.tel.PAIR"
        const val ACTION_PAIR_CANCEL = "ovh.fyl.tel.PAIR_CANCEL"
        const val ACTION_UNPAIR = "ovh.fyl.tel.UNPAIR"
        const val ACTION_APPLY_SETTINGS = "ovh.fyl.tel.APPLY_SETTINGS"
        const val ACTION_CHECK_UPDATE = "ovh.fyl.tel.CHECK_UPDATE"

        /**
         * Volatile, so a read on any thread sees the latest assignment made in onCreate or
         * onDestroy.
         */
        @Volatile
        private var instance: BridgeService? = null

        /** The running service, or null when it isn't started. */
        fun getInstance(): BridgeService? = instance

        fun start(ctx: Context, action: String? = null) {
            // A null action only starts the service, or leaves a running one as it is. The
            // foreground start lets callers launch it while the app is in the background.
            ContextCompat.startForegroundService(ctx, Intent(ctx, BridgeService::class.java).setAction(action))
        }
    }
}
