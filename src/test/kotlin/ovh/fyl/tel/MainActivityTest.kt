/*
 * Robolectric tests of the main screen. Each test launches the activity through the Device helper
 * with runServices off, drives it by publishing BridgeState snapshots and clicking views, and then
 * checks rendered texts, toasts, started services and started activities. BridgeState is shared
 * across tests, so each one begins from an empty snapshot.
 */
package ovh.fyl.tel

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * With runServices off, the tests still read back the service starts the activity asks for,
     * through the shadow application.
     */
    private val device = Device {}.apply { runServices = false }
    private val app get() = device.app

    @Before
    fun reset() = BridgeState.update { BridgeState.Snapshot() }

    /**
     * Reads a view's current text as a plain String.
     */
    private fun text(id: Int) = device.activity.findViewById<TextView>(id).text.toString()

    /**
     * In every row the button is the row's second child.
     */
    private fun rowButton(list: Int, index: Int) =
        (device.activity.findViewById<LinearLayout>(list).getChildAt(index) as ViewGroup).getChildAt(1) as Button

    /**
     * generateSequence stops at the first null, so each call consumes every start since the
     * previous call. A bare call throws away the starts made during launch.
     */
    private fun startedActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    @Test
    fun opensWithTheLayoutAndRendersSnapshots() {
        device.launch()
        assertEquals("Aucun PC associé", text(R.id.tvStatusMain))
        // One row per permission group, and two rows for the reliability settings.
        assertEquals(Perms.groups.size, device.activity.findViewById<LinearLayout>(R.id.permList).childCount)
        assertEquals(2, device.activity.findViewById<LinearLayout>(R.id.reliabilityList).childCount)
        assertTrue(text(R.id.tvVersion).startsWith("Version 1.0.0"))

        BridgeState.update {
            it.copy(server = true, paired = true, peerName = "PC Bureau", p2p = "connected", connType = "lan",
                btAudio = true, btName = "Casque")
        }
        // Pumping lets the activity pick up the new snapshot before its texts are read.
        device.pump(10)
        assertEquals("Connecté à PC Bureau", text(R.id.tvStatusMain))
        assertEquals("Serveur : connecté", text(R.id.tvStatusServer))
        assertEquals("Liaison directe : réseau local (pair-à-pair)", text(R.id.tvStatusP2p))
        assertEquals("Son des appels : Bluetooth Casque", text(R.id.tvStatusBt))
        assertEquals(View.VISIBLE, device.activity.findViewById<View>(R.id.btnUnpair).visibility)

        // The code expires 95.9 seconds from now. The hint shows 1:35, since 95 whole seconds are
        // one minute and 35 seconds.
        BridgeState.update { BridgeState.Snapshot(pairCode = "123456", pairExpiresAt = Instant.now().toEpochMilli() + 95_900) }
        device.pump(10)
        // The six-digit code is shown in two groups of three.
        assertEquals("123 456", text(R.id.tvCode))
        assertTrue(text(R.id.tvCodeHint), text(R.id.tvCodeHint).endsWith("expire dans 1:35"))
        assertEquals("Annuler", text(R.id.btnPair))
    }

    @Test
    fun permissionAnswersMarkRowsAndReconnect() {
        device.launch()
        startedActions()
        device.answerPermissions(false)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Autorisation refusée"))
        // Even after a refusal, the answer triggers exactly one reconnect.
        assertEquals(listOf("ovh.fyl.tel.RECONNECT"), startedActions())

        val sms = rowButton(R.id.permList, 0)
        assertEquals("Autoriser", sms.text.toString())
        sms.performClick()
        // Clicking a row asks for exactly the permissions of its group.
        assertEquals(Perms.groups[0].perms.toList(), shadowOf(device.activity).lastRequestedPermission.requestedPermissions.toList())
        device.answerPermissions(true)
        assertEquals("✓ OK", sms.text.toString())
        assertTrue(!sms.isEnabled)
        // Only the first group was granted, so the row at index 3 still offers its button.
        assertEquals("Autoriser", rowButton(R.id.permList, 3).text.toString())
        assertEquals(listOf("ovh.fyl.tel.RECONNECT"), startedActions())
        assertTrue(Perms.has(app, Manifest.permission.SEND_SMS))
    }

    @Test
    fun serverAddressIsCheckedThenSaved() {
        device.launch()
        startedActions()
        val field = device.activity.findViewById<TextView>(R.id.etServer)
        field.text = "tel.example"
        device.activity.findViewById<View>(R.id.btnSaveServer).performClick()
        assertEquals("L'adresse doit commencer par https://", ShadowToast.getTextOfLatestToast())
        assertEquals("https://tel.example", Prefs(app).serverUrl)
        assertEquals(emptyList<String>(), startedActions())

        // Surrounding spaces and the trailing slash are trimmed, http is accepted, and the save
        // starts one reconnect.
        field.text = "  http://127.0.0.1:9/ "
        device.activity.findViewById<View>(R.id.btnSaveServer).performClick()
        assertEquals("http://127.0.0.1:9", Prefs(app).serverUrl)
        assertEquals(listOf("ovh.fyl.tel.RECONNECT"), startedActions())
        // The one-second ticker shows the new address.
        device.pump(1000)
        // With services not running, the server line reports the saved address as unreachable.
        assertEquals("Serveur : injoignable (http://127.0.0.1:9)", text(R.id.tvStatusServer))
    }

    @Test
    fun reliabilityButtonsOpenTheirSettings() {
        device.launch()
        rowButton(R.id.reliabilityList, 0).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        device.activity.findViewById<View>(R.id.btnBluetooth).performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Pause then resume makes the activity re-check its rows, so the install-permission row
        // turns to OK.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        getInstrumentation().callActivityOnPause(device.activity)
        getInstrumentation().callActivityOnResume(device.activity)
        assertEquals("✓ OK", rowButton(R.id.reliabilityList, 1).text.toString())
    }

    @Test
    fun appCreatesBothChannels() {
        // Both channels exist without launching the activity, so application startup creates them.
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(Notifications.CH_SERVICE))
        assertNotNull(nm.getNotificationChannel(Notifications.CH_ALERTS))
    }
}
