/*
 * Watches the phone's battery and Bluetooth headset state and builds a JSON snapshot of battery,
 * network, carrier, device name and Bluetooth details. start() registers two broadcast receivers
 * and requests a headset profile proxy. Battery changes past a threshold, headset connection
 * changes and a newly arrived proxy all call onChange. snapshot() reads most values fresh from
 * system services, and the only state it shares with the receivers is the headset proxy, which it
 * also requests if missing. stop() undoes start() by unregistering both receivers and closing the
 * proxy.
 */
package ovh.fyl.tel.phone

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import kotlin.math.abs

import org.json.JSONObject

import ovh.fyl.tel.Perms

class DeviceStatus(private val ctx: Context, private val onChange: () -> Unit) {

    /**
     * Set by the proxy listener and cleared by stop() or a service disconnect; snapshot() reads
     * its connected devices.
     */
    @Volatile private var headset: BluetoothHeadset? = null

    /** True from a proxy request until stop() or a disconnect, so only one proxy is pending. */
    @Volatile private var proxyRequested = false

    /**
     * -1 means nothing reported yet, so the first broadcast always passes the threshold check.
     */
    private var lastBattery = -1
    private var lastCharging: Boolean? = null

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Integer division truncates, e.g. level 45 of scale 50 gives 90; a missing level
            // gives -1.
            val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
            val charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            // Erster Report immer melden; danach erst ab 2%iger Änderung
            // oder Lade-Wechsel.
            if (lastBattery < 0 || abs(pct - lastBattery) >= 2 || charging != lastCharging) {
                // Updated only when a report goes out, so small steps add up: 80 is reported, 79
                // is not (difference 1), then 78 is (difference 2 from 80).
                lastBattery = pct
                lastCharging = charging
                onChange()
            }
        }
    }

    /**
     * Any headset connection change triggers a report; the connected-device list itself is read
     * later through the proxy in snapshot().
     */
    private val btReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = onChange()
    }

    fun start() {
        ContextCompat.registerReceiver(ctx, batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(ctx, btReceiver,
            IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED)
        // Returns early without the Bluetooth permission, so snapshot() retries the request later.
        connectHeadsetProxy()
    }

    fun stop() {
        runCatching { ctx.unregisterReceiver(batteryReceiver) }
        runCatching { ctx.unregisterReceiver(btReceiver) }
        // Closes the proxy only if one was obtained; one that arrives later is closed on arrival.
        proxyRequested = false
        // Failures are swallowed so stop() never throws while closing the proxy.
        headset?.let { runCatching {
            ctx.getSystemService(BluetoothManager::class.java)?.adapter
                ?.closeProfileProxy(BluetoothProfile.HEADSET, it)
        } }
        headset = null
    }

    @SuppressLint("MissingPermission")
    private fun btAllowed() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        Perms.has(ctx, Manifest.permission.BLUETOOTH_CONNECT)

    @SuppressLint("MissingPermission")
    fun connectHeadsetProxy() {
        // A stored or pending proxy, or a missing permission, means no new request.
        if (headset != null || proxyRequested || !btAllowed()) return
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        // Set before the call, which may deliver the proxy before it returns. A refused or failed
        // request leaves nothing pending.
        proxyRequested = true
        // A thrown exception counts the same as a refused request.
        val requested = runCatching {
            adapter.getProfileProxy(ctx, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (!proxyRequested) return adapter.closeProfileProxy(profile, proxy)
                    headset = proxy as? BluetoothHeadset
                    onChange()
                }
                // Clearing both fields lets the next snapshot() or start() request a fresh proxy.
                override fun onServiceDisconnected(profile: Int) { headset = null; proxyRequested = false }
            }, BluetoothProfile.HEADSET)
        }.getOrDefault(false)
        // Only clears: writing true here could undo a stop() that ran during the call.
        if (!requested) proxyRequested = false
    }

    @SuppressLint("HardwareIds")
    fun deviceName(): String {
        // A user-set device name wins over the built-in manufacturer and model.
        val customName = runCatching { Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME) }.getOrNull()
        if (!customName.isNullOrBlank()) return customName
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // Manufacturer "acme" with model "X1" gives "Acme X1"; model "ACME X1" starts with the
        // manufacturer ignoring case and is returned unchanged.
        return if (model.startsWith(Build.MANUFACTURER, true)) model else "$maker $model"
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun snapshot(): JSONObject {
        val o = JSONObject()
        val bm = ctx.getSystemService(BatteryManager::class.java)
        val pct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        // Readings outside 0..100 are sent as JSON null, not as a number.
        o.put("battery", if (pct in 0..100) pct else JSONObject.NULL)
        o.put("charging", bm?.isCharging ?: false)

        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // Checks run in order, so a network with both Wi-Fi and cellular transports reports
        // "wifi".
        o.put("network", when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        })

        // Carrier-Name des Netzbetreibers, nur wenn nicht leer.
        runCatching {
            ctx.getSystemService(TelephonyManager::class.java)?.networkOperatorName
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { o.put("carrier", it) }

        o.put("name", deviceName())

        // Without the Bluetooth permission every Bluetooth key is left out.
        if (btAllowed()) {
            // The proxy arrives asynchronously, so this snapshot may still lack headset data; its
            // arrival calls onChange for a new one.
            if (headset == null) connectHeadsetProxy()
            // "btAudio" is present only once a proxy exists, so a missing key differs from false.
            runCatching { headset?.connectedDevices }.getOrNull()?.let { list ->
                o.put("btAudio", list.isNotEmpty())
                // Name des ersten verbundenen Headsets.
                list.firstOrNull()?.let { d ->
                    runCatching { d.name }.getOrNull()?.let { o.put("btName", it) }
                }
            }
            // Name des lokalen Bluetooth-Adapters.
            runCatching {
                ctx.getSystemService(BluetoothManager::class.java)?.adapter?.name
            }.getOrNull()?.let { o.put("btLocalName", it) }
        }
        return o
    }
}
