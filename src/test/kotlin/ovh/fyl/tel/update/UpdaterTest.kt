/*
 * Robolectric tests of the self-update path. check() stores a server URL in Prefs, starts
 * BridgeService with ACTION_CHECK_UPDATE and lets Device create and start it, and each outcome is
 * read back as the text of BridgeState.snap.update. The Installer shadow keeps the IntentSender
 * passed to commit, and Device.installResult answers through it. The last test drives
 * InstallReceiver directly with hand-built status intents.
 */
package ovh.fyl.tel.update

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ovh.fyl.tel.BridgeState
import ovh.fyl.tel.MainActivity
import ovh.fyl.tel.Notifications
import ovh.fyl.tel.Prefs
import ovh.fyl.tel.service.BridgeService
import stubs.Device
import stubs.Installer
import stubs.Relay

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Installer::class])
class UpdaterTest {
    /**
     * The empty lambda replaces Device's println output, so its toast, dialog and notification
     * reports are dropped.
     */
    private val device = Device {}
    private val app get() = device.app
    private var relay: Relay? = null

    @Before
    fun reset() {
        // BridgeState, Installer.committed and MainActivity.visible are static, so each test
        // resets them rather than inherit the previous test's values.
        BridgeState.update { BridgeState.Snapshot() }
        Installer.committed = null
        MainActivity.visible = false
    }

    @After
    fun stop() {
        device.services.values.forEach { it.destroy() }
        relay?.stop()
    }

    private fun check(server: String) {
        Prefs(app).serverUrl = server
        BridgeService.start(app, BridgeService.ACTION_CHECK_UPDATE)
        // Runs pending main-looper tasks, then creates and starts the service that start() queued.
        device.pump()
    }

    @Test
    fun aNewerVersionIsDownloadedAndCommitted() {
        // toByte wraps, so the 4096 bytes run 0..127 then -128..-1 and repeat; byte 256 is 0
        // again.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        relay = Relay("1.1.0", apk).start()
        check("http://127.0.0.1:${relay!!.port}")
        // await pumps the looper every 20 ms for up to 10 s of real time; a non-null committed
        // means the Installer shadow received a session commit.
        assertTrue(device.await { BridgeState.snap.update == "Installation de la version 1.1.0…" && Installer.committed != null })
        device.installResult(PackageInstaller.STATUS_SUCCESS)
        assertTrue(device.await { BridgeState.snap.update == "Version 1.1.0 installée" })
    }

    @Test
    fun theSameVersionIsUpToDateAndAFailureIsShown() {
        relay = Relay().start()
        check("http://127.0.0.1:${relay!!.port}")
        assertTrue(device.await { BridgeState.snap.update == "Version 1.0.0 : à jour." })
        // With the relay stopped, the second check on the same port is expected to fail, and
        // neither check should have committed a session.
        relay!!.stop()
        check("http://127.0.0.1:${relay!!.port}")
        assertTrue(device.await { BridgeState.snap.update?.startsWith("Mise à jour impossible") == true })
        assertEquals(null, Installer.committed)
    }

    private fun result(status: Int) = Intent().putExtra(InstallReceiver.EXTRA_VERSION, "1.1.0")
        .putExtra(PackageInstaller.EXTRA_STATUS, status)

    @Test
    fun installReceiverOutcomes() {
        val receiver = InstallReceiver()
        receiver.onReceive(app, result(PackageInstaller.STATUS_SUCCESS))
        assertEquals("Version 1.1.0 installée", BridgeState.snap.update)
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signature"))
        assertEquals("Installation de la mise à jour impossible : signature", BridgeState.snap.update)

        val confirm = result(PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        // The test expects a visible activity to have the confirm intent started directly, and a
        // hidden one to get a notification under ID_UPDATE instead.
        MainActivity.visible = true
        receiver.onReceive(app, confirm)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        assertEquals("Version 1.1.0 prête : confirmez l'installation", BridgeState.snap.update)

        MainActivity.visible = false
        receiver.onReceive(app, confirm)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Mise à jour 1.1.0 prête", nm.getNotification(Notifications.ID_UPDATE).extras.getString("android.title"))
    }
}
