package ovh.fyl.tel.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import ovh.fyl.tel.BridgeState
import ovh.fyl.tel.MainActivity

/**
 * Receives the result of a PackageInstaller session.
 *
 * A broadcast with status pending-user-action carries an extra `EXTRA_INTENT`
 * wrapping the system confirmation dialog. If the app is on screen, the dialog
 * pops open directly; otherwise a notification lets the user come back to
 * install. Any other status is final: success, or an error carrying the reason.
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val version = intent.getStringExtra(EXTRA_VERSION).orEmpty()
        // With no status extra, the MIN_VALUE default matches neither success nor pending, so the
        // error branch runs.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (status == PackageInstaller.STATUS_SUCCESS) {
                BridgeState.update { it.copy(update = "Version $version installée") }
            } else {
                val reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "erreur inconnue"
                BridgeState.update {
                    it.copy(update = "Installation de la mise à jour impossible : $reason")
                }
            }
            return
        }
        // With no confirmation intent, the receiver returns without updating the message.
        val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            ?: return
        // NEW_TASK is required because the activity is started from a receiver Context, not an
        // Activity.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        BridgeState.update {
            it.copy(update = "Version $version prête : confirmez l'installation")
        }
        if (MainActivity.visible) {
            // If startActivity fails, the error is dropped and no notification is posted.
            runCatching { context.startActivity(confirm) }
        } else {
            Updater.notify(
                context,
                "Mise à jour $version prête",
                "Touchez pour installer la nouvelle version de FYL Tel.",
                confirm,
            )
        }
    }

    companion object {
        const val EXTRA_VERSION = "version"
    }
}
