/*
 * Registers the two notification channels and holds the channel and notification IDs that posting
 * code uses with them.
 */
package ovh.fyl.tel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object Notifications {
    const val CH_SERVICE = "service"
    const val CH_ALERTS = "alerts"
    const val ID_SERVICE = 1
    const val ID_UPDATE = 2
    const val ID_ALERT = 3

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Low importance keeps the permanent service notification silent, and no badge is shown
        // for it.
        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, "Liaison avec le PC", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Notification permanente indiquant que FYL Tel relaie vos SMS et appels vers le PC."
                setShowBadge(false)
            },
        )
        // Default importance lets update and link-problem alerts make a sound.
        nm.createNotificationChannel(
            NotificationChannel(CH_ALERTS, "Alertes", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Mises à jour et problèmes de liaison."
            },
        )
    }
}
