/*
 * Handles incoming SMS broadcasts by joining the segments of multipart messages per sender and
 * passing each complete message, with one shared arrival time, to the running bridge service. If
 * no service instance exists but the device is paired, it starts the service instead.
 */
package ovh.fyl.tel.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

import ovh.fyl.tel.Prefs
import ovh.fyl.tel.service.BridgeService

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (parts.isEmpty()) return
        // Mehrteil-SMS kommen als Segmente eines Intents — pro Absender zusammenbauen
        val bodies = LinkedHashMap<String, StringBuilder>()
        // LinkedHashMap keeps senders in first-seen order, so messages are forwarded in that
        // order.
        for (p in parts) {
            // Segments with no sender address are skipped.
            val addr = p.displayOriginatingAddress ?: p.originatingAddress ?: continue
            bodies.getOrPut(addr) { StringBuilder() }.append(p.displayMessageBody ?: "")
        }
        val ts = System.currentTimeMillis()
        val bridge = BridgeService.getInstance()
        for ((addr, body) in bodies) bridge?.onSmsReceived(addr, body.toString(), ts)
        // Service starten, falls gekoppelt, aber nicht laufend
        if (bridge == null && Prefs(context).isPaired) BridgeService.start(context)
    }
}
