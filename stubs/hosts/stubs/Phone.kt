/*
 * Stand-in for the phone itself (the start): runs the app under Robolectric, doing the device's and
 * the user's part. It creates App and MainActivity, creates and starts each service the app starts,
 * keeps the main looper turning, and takes commands on stdin:
 *   screen | click <id, row title or button text> | type <id> <text> | perms grant|deny
 *   dialog <button text> | sms <from> <text> | sent ok|fail <code> | contact <name> <number>
 *   install ok|fail <reason>|confirm | quit
 * The SMS store and contacts lookup are the stand-ins in Providers.kt.
 */
package stubs

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ovh.fyl.tel.MainActivity

/** The device's part, shared by the runner and the tests. */
class Device(private val out: (String) -> Unit = ::println) {
    val app: Application = RuntimeEnvironment.getApplication()
    val services = HashMap<Class<*>, ServiceController<out Service>>()
    lateinit var activity: MainActivity
    /** Off for tests of the screen alone: started services are then left in the queue. */
    var runServices = true
    private var startId = 0
    private val shown = HashSet<Any>()

    init {
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // The radio's SMS service, with one SIM (subscription 1); sending itself is Robolectric's.
        val isms = Class.forName("com.android.internal.telephony.ISms")
        val binder = Binder()
        val radio = Proxy.newProxyInstance(isms.classLoader, arrayOf(isms)) { _, m, _ ->
            when {
                m.name == "asBinder" -> binder
                m.name == "getPreferredSmsSubscription" -> 1
                m.returnType == Int::class.javaPrimitiveType -> 0
                m.returnType == Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        TelephonyManager::class.java.getDeclaredField("sISms").apply { isAccessible = true }.set(null, radio)
    }

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pump()
        return activity
    }

    /** Turns the main looper for ms of its clock, and creates and starts the services asked for. */
    fun pump(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(ms))
        while (runServices) {
            val i = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(i.component!!.className) as Class<Service>
            services.getOrPut(cls) { Robolectric.buildService(cls, i).create() }.withIntent(i).startCommand(0, ++startId)
            looper.idle()
        }
        report()
    }

    /** Waits (on a real clock, the looper turning) until cond holds; false after timeoutMs. */
    fun await(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            pump(20)
        }
        return true
    }

    /** Prints toasts, dialogs, notifications and started activities once each, as they appear. */
    private fun report() {
        ShadowToast.getLatestToast()?.let { if (shown.add(it)) out("toast: ${ShadowToast.getTextOfLatestToast()}") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && shown.add(it) }
            ?.let { out("dialog: " + texts(it.window!!.decorView).joinToString(" | ")) }
        val nm = app.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(nm).allNotifications) {
            val line = "notification: ${n.extras.getString("android.title")} — ${n.extras.getCharSequence("android.text")}"
            if (shown.add(line)) out(line)
        }
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (i.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                out("permission request: ${i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString()}")
            } else {
                out("activity started: ${i.action ?: i.component?.className} ${i.data ?: ""}")
            }
        }
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> {
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) + ": " }.getOrDefault("") else ""
            val text = if (v is CompoundButton) "[${if (v.isChecked) "on" else "off"}] ${v.text}"
                else if (v is Button) "[${v.text}]" else v.text.toString()
            if (text.isBlank()) emptyList() else listOf(id + text)
        }
        else -> emptyList()
    }

    fun screen() = texts(activity.window.decorView).forEach { out(it) }

    fun view(name: String): View? {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        if (id != 0) activity.findViewById<View>(id)?.let { return it }
        return find(activity.window.decorView, name)
    }

    /** A button by its text, or the button of the row whose title is text. */
    private fun find(v: View, text: String): View? {
        if (v is Button && v.text.toString() == text) return v
        if (v !is ViewGroup) return null
        if (v.childCount == 2 && (v.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.let { (it as? TextView)?.text == text } == true) {
            return v.getChildAt(1)
        }
        return (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    }

    /** Answers the pending permission request as the system dialog would. */
    fun answerPermissions(grant: Boolean) {
        val req = shadowOf(activity).lastRequestedPermission ?: return out("no permission request")
        if (grant) shadowOf(app).grantPermissions(*req.requestedPermissions)
        val results = IntArray(req.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // The system's answer, which also ends the request in flight.
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        android.app.Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, req.requestCode, data)
    }

    fun dialogButton(text: String) {
        val d = ShadowDialog.getLatestDialog() ?: return out("no dialog")
        (find(d.window!!.decorView, text) ?: return out("no button $text")).performClick()
    }

    /** Stores an incoming SMS in the inbox and broadcasts SMS_RECEIVED with its PDUs. */
    fun receiveSms(from: String, text: String) {
        SmsProvider.store(app.contentResolver, from, text, Telephony.Sms.MESSAGE_TYPE_INBOX)
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus(from, text)).putExtra("format", "3gpp")
        app.sendBroadcast(intent)
    }

    /** 3GPP SMS-DELIVER PDUs in UCS-2: one part up to 70 chars, else parts of 67 with a header. */
    private fun pdus(from: String, text: String): Array<ByteArray> {
        val parts = if (text.length <= 70) listOf(text) else text.chunked(67)
        val digits = from.filter { it.isDigit() }
        val ref = (System.nanoTime() and 0xff).toInt()
        return Array(parts.size) { i ->
            ByteArrayOutputStream().apply {
                write(0)
                write(if (parts.size > 1) 0x44 else 0x04)
                write(digits.length)
                write(if (from.startsWith("+")) 0x91 else 0x81)
                (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).forEach { write("${it[1]}${it[0]}".toInt(16)) }
                write(0)
                write(0x08)
                write(byteArrayOf(0x62, 0x21, 0x61, 0x21, 0, 0, 0))
                val body = parts[i].toByteArray(Charsets.UTF_16BE)
                val udh = if (parts.size > 1) byteArrayOf(5, 0, 3, ref.toByte(), parts.size.toByte(), (i + 1).toByte()) else byteArrayOf()
                write(udh.size + body.size)
                write(udh)
                write(body)
            }.toByteArray()
        }
    }

    /** The radio's SENT result for the last message sent, stored in the SMS store as the system does. */
    fun smsSent(ok: Boolean, code: Int) {
        val sm = shadowOf(app.getSystemService(SmsManager::class.java))
        val single = sm.lastSentTextMessageParams
        val multi = sm.lastSentMultipartTextMessageParams
        val (to, body, intents) = when {
            single != null -> Triple(single.destinationAddress, single.text, listOf(single.sentIntent))
            multi != null -> Triple(multi.destinationAddress, multi.parts.joinToString(""), multi.sentIntents)
            else -> return out("no SMS sent")
        }
        sm.clearLastSentTextMessageParams()
        sm.clearLastSentMultipartTextMessageParams()
        SmsProvider.store(app.contentResolver, to, body,
            if (ok) Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_FAILED)
        for (pi in intents) {
            app.sendOrderedBroadcast(shadowOf(pi).savedIntent, null, null, null, if (ok) -1 else code, null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The system installer's answer to the last committed session, sent to its status receiver. */
    fun installResult(status: Int, message: String? = null) {
        val receiver = Installer.committed ?: return out("no install session")
        val fill = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            fill.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        }
        receiver.sendIntent(app, 0, fill, null, null)
    }

    /** One command line; false on quit. */
    fun command(line: String): Boolean {
        val w = line.trim().split(Regex("\\s+"), limit = 3)
        val rest = line.trim().substringAfter(' ', "")
        when (w[0]) {
            "quit" -> return false
            "screen", "" -> {}
            "click" -> view(rest)?.performClick() ?: out("no view $rest")
            "type" -> (view(w[1]) as? EditText)?.setText(w.getOrElse(2) { "" }) ?: out("no field ${w[1]}")
            "perms" -> answerPermissions(w.getOrNull(1) == "grant")
            "dialog" -> dialogButton(rest)
            "sms" -> receiveSms(w[1], w.getOrElse(2) { "" })
            "sent" -> smsSent(w.getOrNull(1) == "ok", w.getOrNull(2)?.toIntOrNull() ?: SmsManager.RESULT_ERROR_GENERIC_FAILURE)
            "contact" -> ContactsProvider.add(app.contentResolver, rest.substringBeforeLast(' '), rest.substringAfterLast(' '))
            "install" -> when (w.getOrNull(1)) {
                "ok" -> installResult(PackageInstaller.STATUS_SUCCESS)
                "confirm" -> installResult(PackageInstaller.STATUS_PENDING_USER_ACTION)
                else -> installResult(PackageInstaller.STATUS_FAILURE, w.getOrNull(2))
            }
            else -> out("unknown command: ${w[0]}")
        }
        return true
    }
}

/** The system installer: a committed session waits for the answer given with `install`. */
@Implements(PackageInstaller.Session::class)
class Installer : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
    }

    companion object {
        @Volatile var committed: IntentSender? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Installer::class])
class Phone {
    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            while (true) lines.put(readLine() ?: "quit")
        }
        val device = Device()
        device.launch()
        device.screen()
        while (true) {
            val line = lines.poll(100, TimeUnit.MILLISECONDS)
            device.pump(100)
            if (line == null) continue
            if (!device.command(line)) break
            // Lets the service, the relay and the PC answer before the screen is printed.
            repeat(8) { Thread.sleep(100); device.pump(100) }
            println("----")
            device.screen()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
