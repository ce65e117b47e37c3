/*
 * Describes the runtime permissions the app asks for, grouped by feature with a French title and
 * description for display, and checks whether they are granted. Groups that depend on the Android
 * version are added only where their permission exists.
 */
package ovh.fyl.tel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object Perms {
    data class Group(
        val key: String,
        val title: String,
        val description: String,
        val perms: Array<String>,
    )

    /**
     * Built once on first access in a fixed order, with the Bluetooth group only from Android 12
     * and the notifications group only from Android 13, so a phone on Android 11 gets four groups.
     */
    val groups: List<Group> by lazy {
        buildList {
            add(Group("sms", "SMS", "Lire, recevoir et envoyer vos SMS depuis le PC.",
                arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)))
            add(Group("phone", "Téléphone",
                "Voir les appels entrants, appeler, décrocher et raccrocher depuis le PC.",
                arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS)))
            add(Group("calllog", "Journal d'appels", "Afficher les appels récents et le numéro des appels entrants.",
                arrayOf(Manifest.permission.READ_CALL_LOG)))
            add(Group("contacts", "Contacts", "Afficher votre répertoire et le nom de vos correspondants.",
                arrayOf(Manifest.permission.READ_CONTACTS)))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Group("bluetooth", "Appareils à proximité",
                    "Savoir si le PC est relié en Bluetooth pour le son des appels.",
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT)))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Group("notif", "Notifications", "Afficher l'état de la liaison et les mises à jour.",
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS)))
            }
        }
    }

    fun has(ctx: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * An empty array counts as fully granted.
     */
    fun hasAll(ctx: Context, perms: Array<String>): Boolean = perms.all { has(ctx, it) }

    /**
     * Throws instead of returning false, so callers can fail a request with a message telling the
     * user to open the app on the phone; label is used only in that message.
     */
    fun require(ctx: Context, perm: String, label: String) {
        if (!has(ctx, perm)) {
            throw IllegalStateException(
                "Autorisation « $label » non accordée sur le téléphone (ouvrez FYL Tel sur le téléphone).",
            )
        }
    }
}
