/*
 * Reads SMS conversations and messages from the Telephony provider as JSON and sends texts through
 * SmsManager. Each send is tracked under a caller-supplied ref in a concurrent map until a SENT
 * broadcast has arrived for every part, and then its callback runs once. register must run before
 * send so that sentReceiver gets those broadcasts, and unregister stops them. threads scans
 * messages newest first, keeps one entry per thread, and then adds unread counts and contact
 * names.
 */
package ovh.fyl.tel.phone

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import ovh.fyl.tel.Perms

/** SMS access through the system provider. Sending goes through SmsManager
 *  with send results reported via a dynamically-registered SENT broadcast. */
class SmsRepo(private val ctx: Context, private val contacts: ContactsRepo) {

    /**
     * Tally for one send: done counts the parts that have reported, failed keeps the first error
     * text, and callback runs when done reaches parts.
     */
    private class PendingSend(
        val parts: Int,
        val callback: (Boolean, String?) -> Unit,
    ) {
        var done = 0
        var failed: String? = null
    }

    /**
     * Keyed by ref; a second send with the same ref replaces the earlier entry, so only the newer
     * callback can fire.
     */
    private val sends = ConcurrentHashMap<String, PendingSend>()
    /**
     * Each PendingIntent gets the next code, starting at 1001, because the system treats
     * PendingIntents that differ only in extras as equal.
     */
    private val requestCodes = AtomicInteger(1000)

    private val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts with no ref, or with a ref that is no longer pending (already completed
            // or removed after a failed send), are dropped.
            val ref = intent.getStringExtra(EXTRA_REF) ?: return
            val pending = sends[ref] ?: return
            // Parts report in separate broadcasts, so all updates to one tally are serialised on
            // that tally.
            synchronized(pending) {
                // Only the first failure is kept. With three parts where part two reports radio
                // off and part three reports no service, the callback runs after part three with
                // (false, radio-off text).
                if (resultCode != Activity.RESULT_OK && pending.failed == null) {
                    pending.failed = errorText(resultCode)
                }
                pending.done++
                if (pending.done >= pending.parts) {
                    sends.remove(ref)
                    pending.callback(pending.failed == null, pending.failed)
                }
            }
        }
    }

    fun register() {
        // Not exported, so only this app's own SENT intents, which send also pins to this package,
        // reach the receiver.
        ContextCompat.registerReceiver(
            ctx, sentReceiver, IntentFilter(ACTION_SENT),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun unregister() {
        // runCatching absorbs the error thrown when the receiver is not registered.
        runCatching { ctx.unregisterReceiver(sentReceiver) }
    }

    /**
     * Turns SmsManager result codes into French messages; any other code appears as a number in
     * the generic text.
     */
    private fun errorText(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF -> "réseau mobile désactivé (mode avion ?)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "pas de réseau mobile"
        SmsManager.RESULT_ERROR_NULL_PDU -> "message invalide"
        else -> "échec de l'envoi (code $code)"
    }

    // --- Reading -----------------------------------------------------------

    private val projection = arrayOf(
        Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
        Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE,
        Telephony.Sms.READ,
    )

    /** Conversations list (newest first), computed from the SMS table. */
    fun threads(limit: Int): JSONArray {
        Perms.require(ctx, Manifest.permission.READ_SMS, "SMS")
        // Insertion order follows the DATE DESC scan, so threads come out newest first.
        val latest = LinkedHashMap<Long, JSONObject>()
        val unread = HashMap<Long, Int>()
        ctx.contentResolver.query(
            Telephony.Sms.CONTENT_URI, projection, null, null,
            "${Telephony.Sms.DATE} DESC",
        )?.use { c ->
            // Scan at most 10000 messages.
            var scanned = 0
            // The counter is checked after moveToNext and counts drafts too, so at most 10000 rows
            // are examined.
            while (c.moveToNext() && scanned++ < 10000) {
                val type = c.getInt(5)
                if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) continue
                val threadId = c.getLong(1)
                // Unread inbox messages are counted for every scanned thread, even once the limit
                // is reached.
                if (type == Telephony.Sms.MESSAGE_TYPE_INBOX && c.getInt(6) == 0) {
                    unread[threadId] = (unread[threadId] ?: 0) + 1
                }
                // With limit 2, the first two distinct threads become entries, and later rows only
                // add to unread counts.
                if (threadId in latest || latest.size >= limit) continue
                latest[threadId] = JSONObject()
                    .put("id", threadId.toString())
                    .put("address", c.getString(2) ?: "")
                    .put("snippet", (c.getString(3) ?: "").take(160))
                    .put("date", c.getLong(4))
                    .put("out", type != Telephony.Sms.MESSAGE_TYPE_INBOX)
            }
        }
        val out = JSONArray()
        for ((threadId, msg) in latest) {
            msg.put("unread", unread[threadId] ?: 0)
            // The name is added only when the contact lookup returns one.
            contacts.nameFor(msg.optString("address"))?.let { msg.put("name", it) }
            out.put(msg)
        }
        return out
    }

    /** Messages of one thread, newest first. */
    fun messages(threadId: String, before: Long?, limit: Int): JSONArray {
        Perms.require(ctx, Manifest.permission.READ_SMS, "SMS")
        // before is an exclusive date cursor. Passing the date of the oldest message returned
        // gives the next page, and null or 0 starts from the newest.
        var selection = "${Telephony.Sms.THREAD_ID} = ?"
        val args = mutableListOf(threadId)
        if (before != null && before > 0) {
            selection += " AND ${Telephony.Sms.DATE} < ?"
            args.add(before.toString())
        }
        val out = JSONArray()
        ctx.contentResolver.query(
            Telephony.Sms.CONTENT_URI, projection, selection, args.toTypedArray(),
            "${Telephony.Sms.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext() && out.length() < limit) {
                val type = c.getInt(5)
                if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) continue
                // Failed rows map to "failed", outbox and queued rows to "sending", and every
                // other type to "ok".
                val status = when (type) {
                    Telephony.Sms.MESSAGE_TYPE_FAILED -> "failed"
                    Telephony.Sms.MESSAGE_TYPE_OUTBOX,
                    Telephony.Sms.MESSAGE_TYPE_QUEUED -> "sending"
                    else -> "ok"
                }
                out.put(
                    JSONObject()
                        .put("id", c.getLong(0).toString())
                        .put("threadId", c.getLong(1).toString())
                        .put("address", c.getString(2) ?: "")
                        .put("body", c.getString(3) ?: "")
                        .put("date", c.getLong(4))
                        .put("out", type != Telephony.Sms.MESSAGE_TYPE_INBOX)
                        .put("status", status),
                )
            }
        }
        return out
    }

    // --- Sending -----------------------------------------------------------

    /** Sends [body]; [ref] identifies the attempt in the send callback. */
    fun send(to: String, body: String, ref: String, callback: (Boolean, String?) -> Unit) {
        Perms.require(ctx, Manifest.permission.SEND_SMS, "SMS")
        val dest = to.trim()
        require(dest.isNotEmpty()) { "Numéro de destinataire vide" }
        require(body.isNotEmpty()) { "Message vide" }
        // From Android S the manager comes from getSystemService; older versions use the
        // deprecated default instance.
        val manager: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(SmsManager::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        // The number of parts sets how many SENT broadcasts the tally waits for.
        val parts = manager.divideMessage(body)
        // The tally is stored before sending so that an early broadcast finds it.
        sends[ref] = PendingSend(parts.size, callback)
        val sentIntents = ArrayList<PendingIntent>(parts.size)
        repeat(parts.size) {
            val intent = Intent(ACTION_SENT)
                .setPackage(ctx.packageName)
                .putExtra(EXTRA_REF, ref)
            sentIntents.add(
                PendingIntent.getBroadcast(
                    ctx, requestCodes.incrementAndGet(), intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        try {
            if (parts.size == 1) {
                manager.sendTextMessage(dest, null, body, sentIntents[0], null)
            } else {
                manager.sendMultipartTextMessage(dest, null, parts, sentIntents, null)
            }
        } catch (e: Exception) {
            // Removing the tally makes any late broadcast for this ref be ignored, and the failure
            // reaches the caller as an exception, not through the callback.
            sends.remove(ref)
            throw IllegalStateException("Envoi impossible : ${e.message}")
        }
    }

    companion object {
        /**
         * Shared by the receiver's filter and the intents built in send, so both must stay equal.
         */
        const val ACTION_SENT = "ovh.fyl.tel.SMS_SENT"
        const val EXTRA_REF = "ref"
    }
}
