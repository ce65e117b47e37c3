/*
 * Runs the real BridgeService against a local Relay and Pc clients, end to end, under Robolectric.
 * Each Pc prints lines into lines, and expect scans forward from seen so every assertion consumes
 * output in order. Before each test the service starts with SMS and contacts permissions granted
 * and waits until it is connected to the relay. After each test the PCs are stopped, services
 * destroyed and the relay shut down. pair, linked and request build the common steps: get a code,
 * link a PC, send a request line and read its response.
 */
package ovh.fyl.tel.service

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.provider.Telephony
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import ovh.fyl.tel.BridgeState
import ovh.fyl.tel.Notifications
import ovh.fyl.tel.Prefs
import ovh.fyl.tel.net.PeerLink
import stubs.ContactsProvider
import stubs.Device
import stubs.Pc
import stubs.Relay
import stubs.SmsProvider

/** The service as the app runs it, with the relay and PC stand-ins on the other side. */
@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private val device = Device {}
    private val app get() = device.app
    /**
     * JUnit makes a new instance per test, so each test gets its own relay on its own port.
     */
    private val relay = Relay().start()
    /**
     * Only the path is kept. The Pc writes its state there, and tests read the saved secret back
     * from it.
     */
    private val state = File.createTempFile("pcstate", ".json").apply { delete() }
    private val pcs = mutableListOf<Pc>()
    /**
     * A thread-safe list, since Pc callbacks append lines while the test thread scans them.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Index of the first line expect has not consumed yet.
     */
    private var seen = 0

    @Before
    fun startService() {
        BridgeState.update { BridgeState.Snapshot() }
        // Set before starting the service, so its first connect reaches this test's relay.
        Prefs(app).serverUrl = "http://127.0.0.1:${relay.port}"
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
        BridgeService.start(app)
        device.pump()
        // server turns true only after the relay's welcome has been handled.
        assertTrue(device.await { BridgeState.snap.server })
    }

    @After
    fun stop() {
        pcs.forEach { it.stop() }
        // Destroying the services closes the link and socket before the relay stops.
        device.services.values.forEach { it.destroy() }
        relay.stop()
    }

    /**
     * A null code makes the Pc reconnect with its saved state. autoAuth false leaves
     * authentication to the test.
     */
    private fun pc(code: String? = null, autoAuth: Boolean = true) =
        Pc("http://127.0.0.1:${relay.port}", state, code, "PC Test") { lines.add(it) }
            .also { it.autoAuth = autoAuth; pcs.add(it); it.start() }

    /** The next line the PC prints that starts with prefix. */
    private fun expect(prefix: String): String {
        var found: String? = null
        device.await {
            // The search starts at seen; advancing seen past a match lets repeated prefixes match
            // successive lines.
            val i = (seen until lines.size).firstOrNull { lines[it].startsWith(prefix) }
            if (i != null) { found = lines[i]; seen = i + 1 }
            i != null
        }
        return found ?: throw AssertionError("PC never printed \"$prefix\": $lines")
    }

    private fun action(a: String) {
        BridgeService.start(app, a)
        device.pump()
    }

    private fun pair(autoAuth: Boolean = true): Pc {
        action(BridgeService.ACTION_PAIR)
        // The code arrives from the relay through a pair.code message.
        assertTrue(device.await { BridgeState.snap.pairCode != null })
        return pc(BridgeState.snap.pairCode, autoAuth)
    }

    /** The PC says it is linked once it sent auth.ack; the phone is linked once it read it. */
    private fun linked() {
        expect("linked to")
        assertTrue(device.await { BridgeState.snap.p2p == "connected" })
    }

    /**
     * A request line is a method name followed by its JSON params, for example sms.threads
     * {"limit":10}.
     */
    private fun request(pc: Pc, line: String): String {
        pc.command(line)
        return expect("response")
    }

    @Test
    fun pairingLinksThenUnpairingForgets() {
        pair()
        linked()
        assertTrue(device.await { BridgeState.snap.connType == "lan" })
        assertEquals("PC Test", BridgeState.snap.peerName)
        val prefs = Prefs(app)
        assertTrue(prefs.isPaired)
        // After pairing, the phone and the PC hold the same secret.
        assertEquals(JSONObject(state.readText()).getString("secret"), prefs.secret)

        action(BridgeService.ACTION_UNPAIR)
        // The PC learns of the unpair through the relay.
        expect("unpaired by the phone")
        assertFalse(prefs.isPaired)
        assertTrue(device.await { !BridgeState.snap.paired && BridgeState.snap.p2p == "off" })
    }

    @Test
    fun cancelledCodeIsRefused() {
        action(BridgeService.ACTION_PAIR)
        assertTrue(device.await { BridgeState.snap.pairCode != null })
        val code = BridgeState.snap.pairCode
        action(BridgeService.ACTION_PAIR_CANCEL)
        assertTrue(device.await { BridgeState.snap.pairCode == null })
        pc(code)
        // The relay refuses a code the phone has cancelled, so no pairing is saved.
        expect("pairing error")
        assertFalse(Prefs(app).isPaired)
    }

    @Test
    fun anExpiredCodeBecomesThePairingError() {
        // A 200 ms lifetime makes the relay expire the code, and the service shows the relay's
        // message as pairError.
        relay.codeTtlMs = 200
        action(BridgeService.ACTION_PAIR)
        assertTrue(device.await { BridgeState.snap.pairError == "Code expiré, générez-en un nouveau." })
        assertEquals(null, BridgeState.snap.pairCode)
    }

    @Test
    fun laterLinksAuthenticateByHmacAndAWrongMacIsRefused() {
        pair()
        linked()
        // Stopping the first PC and starting a second one with the saved state tests a later
        // connection without a code.
        pcs.removeAt(0).stop()
        pc()
        expect("link open, authenticating by HMAC")
        linked()
        pcs.removeAt(0).stop()

        val saved = JSONObject(state.readText())
        // Overwrites the PC's saved secret so its HMAC no longer matches the phone's.
        state.writeText(saved.put("secret", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").toString())
        pc()
        expect("auth refused by the phone: mismatch")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A refused MAC shows both in BridgeState.error and as the alert notification.
        assertTrue(device.await { BridgeState.snap.error != null && nm.getNotification(Notifications.ID_ALERT) != null })
    }

    @Test
    fun thePcReadsAndSendsSmsAndGetsEvents() {
        val pc = pair()
        linked()
        // The stored number contains spaces and the SMS comes from the compact form, yet the event
        // still carries the contact's name.
        ContactsProvider.add(app.contentResolver, "Alice", "+33 6 12 34 56 78")
        device.receiveSms("+33612345678", "Bonjour")
        assertTrue(expect("event sms:").contains("\"name\":\"Alice\""))

        val threads = request(pc, "sms.threads {\"limit\":10}")
        // The one received message leaves its thread with one unread message.
        assertTrue(threads, threads.contains("\"unread\":1") && threads.contains("\"name\":\"Alice\""))
        assertTrue(request(pc, "sms.messages {\"threadId\":\"1\"}").contains("\"body\":\"Bonjour\""))

        // The immediate response carries the ref; the send result follows as an event.
        assertTrue(request(pc, "sms.send {\"to\":\"+33612345678\",\"body\":\"Salut\",\"ref\":\"r1\"}").contains("r1"))
        // Reports the radio's result for the pending send, which the service relays as sms.sent.
        device.smsSent(true, 0)
        assertTrue(expect("event sms.sent").contains("\"ok\":true"))
        request(pc, "sms.send {\"to\":\"+33612345678\",\"body\":\"${"long ".repeat(40)}\",\"ref\":\"r2\"}")
        device.smsSent(false, android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE)
        // A no-service failure reaches the PC with a readable French reason.
        assertTrue(expect("event sms.sent").contains("pas de réseau mobile"))

        assertTrue(request(pc, "status {}").contains("\"network\""))
        // A sticky battery broadcast changes device status, which is pushed to the PC as a status
        // event.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100))
        device.pump()
        expect("event status")
    }

    @Test
    fun failedRequestsAnswerTheirError() {
        val pc = pair()
        linked()
        // Responses are numbered by the PC's request ids starting at 1, and each error carries the
        // exception's message.
        assertEquals("response 1: error Numéro de destinataire vide",
            request(pc, "sms.send {\"to\":\" \",\"body\":\"x\",\"ref\":\"r\"}"))
        assertEquals("response 2: error Méthode inconnue : calls", request(pc, "calls {}"))
        // Revoking READ_SMS makes the next thread listing fail with a permission message.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
        assertTrue(request(pc, "sms.threads {}").startsWith("response 3: error Autorisation « SMS »"))
    }

    @Test
    fun linkRules() {
        val pc = pair(autoAuth = false)
        expect("link open")
        // Requests before authentication are ignored.
        pc.send(JSONObject().put("t", "req").put("id", 9).put("m", "status").put("p", JSONObject()))
        pc.auth()
        linked()

        // Chunks: out of order, a duplicate index and a wrong n are tolerated.
        val text = JSONObject().put("t", "req").put("id", 41).put("m", "status").put("p", JSONObject()).toString()
        // A chunk size of a third of the length plus one always yields three parts; a 60-character
        // text gives 21, 21 and 18.
        val parts = text.chunked(text.length / 3 + 1)
        fun chunk(i: Int, n: Int, d: String) =
            pc.send(JSONObject().put("t", "chunk").put("id", "c").put("i", i).put("n", n).put("d", d))
        chunk(2, 3, parts[2])
        chunk(0, 3, parts[0])
        // A second chunk with index 0 and a chunk claiming four parts arrive mixed in, yet the
        // three real parts still rebuild the request.
        chunk(0, 3, "{garbage")
        chunk(1, 4, "garbage")
        chunk(1, 3, parts[1])
        assertTrue(expect("response").startsWith("response 41: {"))

        // Big answers are split without cutting a surrogate pair, whatever the offset.
        val emoji = "\uD83D\uDE00".repeat(8000)
        SmsProvider.store(app.contentResolver, "+331", emoji, Telephony.Sms.MESSAGE_TYPE_INBOX)
        // The leading x shifts every surrogate pair by one unit, so chunk boundaries fall at the
        // other offset.
        SmsProvider.store(app.contentResolver, "+332", "x$emoji", Telephony.Sms.MESSAGE_TYPE_INBOX)
        assertTrue(request(pc, "sms.messages {\"threadId\":\"1\"}").contains("\"body\":\"$emoji\""))
        assertTrue(request(pc, "sms.messages {\"threadId\":\"2\"}").contains("\"body\":\"x$emoji\""))
        assertFalse(lines.any { it.startsWith("response 9") })
    }

    @Test
    fun aReplacedOffersFailureLeavesTheNewerOneUp() {
        // Drives PeerLink directly on its own executor, outside the service.
        val signals = CopyOnWriteArrayList<JSONObject>()
        var downs = 0
        val exec = Executors.newSingleThreadScheduledExecutor()
        val link = PeerLink(app, exec, Prefs(app), { "Phone" }, "1", object : PeerLink.Listener {
            override fun sendSignal(data: JSONObject) { signals.add(data) }
            override fun onLinkUp(peerName: String?) {}
            override fun onLinkDown() { downs++ }
            override fun onConnType(type: String) {}
            override fun onRequest(id: Long, method: String, params: JSONObject) {}
            override fun onSecurityError(message: String) {}
        })
        // The first peer refuses its offer while the second offer already waits on exec.
        exec.execute {
            // Both offers are handled inside one task, so the second is already queued when the
            // first one fails.
            link.handleSignal(JSONObject().put("type", "offer").put("session", "old").put("sdp", "v=0"))
            link.handleSignal(JSONObject().put("type", "offer").put("session", "new").put("sdp", "a=fingerprint:sha-256 AB"))
        }
        assertTrue(device.await { signals.any { it.optString("type") == "answer" && it.optString("session") == "new" } })
        // Closing inside exec after the answer, downs is still 0: the old offer's failure did not
        // report the link as down.
        assertEquals(0, exec.submit<Int> { link.close(false); downs }.get())
        exec.shutdown()
    }

    @Test
    fun keepAwakeHoldsTheWakeLock() {
        // With default prefs the service holds a wake lock from onCreate.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertNotNull(lock)
        assertTrue(lock.isHeld)
        Prefs(app).keepAwake = false
        action(BridgeService.ACTION_APPLY_SETTINGS)
        assertFalse(lock.isHeld)
    }

    @Test
    fun incomingSmsStartsTheServiceWhenPairedAndAnUnknownPairingIsCleared() {
        // With the service gone, the SMS must start it again; the pairing saved locally is one the
        // relay does not know.
        device.services.remove(BridgeService::class.java)!!.destroy()
        BridgeState.update { it.copy(server = false) }
        Prefs(app).savePairing("p", "t", "PC")
        device.receiveSms("+33612345678", "Bonjour")
        // Idling the main looper runs the SMS receiver, which starts the service.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(BridgeService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        device.pump()
        assertTrue(device.await { BridgeState.snap.server })
        // The relay's welcome reports no pairing, so the service clears the local one.
        assertFalse(Prefs(app).isPaired)
    }
}
