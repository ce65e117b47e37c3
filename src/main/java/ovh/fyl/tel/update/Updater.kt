/*
 * Fetches a small JSON feed from the configured server and compares its version with the installed
 * versionName. When the feed is newer, it streams the APK straight into a package installer
 * session and commits it. Progress and any failure are published as text in BridgeState. notify
 * builds an auto-cancelling alert with a tap action for other code to post.
 */
package ovh.fyl.tel.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.app.NotificationCompat
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ovh.fyl.tel.BridgeState
import ovh.fyl.tel.Notifications
import ovh.fyl.tel.Prefs

/**
 * Checks the server's update feed (GET <serverUrl>/update → {version, url}); a newer version is
 * downloaded into a PackageInstaller session whose result reaches InstallReceiver. Every step shows
 * in BridgeState.update. check() blocks: the service runs it on its own thread.
 */
object Updater {

    fun check(ctx: Context, http: OkHttpClient) {
        val base = Prefs(ctx).serverUrl
        // A null versionName counts as "0", so any feed version with a non-zero part compares as
        // newer.
        val current = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
        BridgeState.update { it.copy(update = "Recherche d'une mise à jour…") }
        try {
            // execute blocks this thread until the server answers. A non-2xx status becomes an
            // IOException that ends in the catch below.
            val feed = http.newCall(Request.Builder().url("$base/update").build()).execute().use { r ->
                if (!r.isSuccessful) throw IOException("serveur : HTTP ${r.code}")
                JSONObject(r.body!!.string())
            }
            val version = feed.getString("version")
            // An equal or older feed version stops here; for example, feed "1.0" against installed
            // "1.0.0" compares as 0.
            if (compare(version, current) <= 0) {
                BridgeState.update { it.copy(update = "Version $current : à jour.") }
                return
            }
            BridgeState.update { it.copy(update = "Téléchargement de la version $version…") }
            // The APK's url may be relative to the server.
            val apk = base.toHttpUrl().resolve(feed.getString("url")) ?: throw IOException("adresse invalide")
            val installer = ctx.packageManager.packageInstaller
            // A full install replaces the whole package with the downloaded APK.
            val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(id).use { session ->
                http.newCall(Request.Builder().url(apk).build()).execute().use { r ->
                    if (!r.isSuccessful) throw IOException("téléchargement : HTTP ${r.code}")
                    // An offset of 0 and a length of -1 write one stream whose size is not known
                    // in advance.
                    session.openWrite("update.apk", 0, -1).use { out ->
                        r.body!!.byteStream().copyTo(out)
                        // fsync forces the written bytes to storage before the session is
                        // committed.
                        session.fsync(out)
                    }
                }
                // Mutable, so the installer can add its status extras.
                val status = PendingIntent.getBroadcast(
                    ctx, id,
                    Intent(ctx, InstallReceiver::class.java).putExtra(InstallReceiver.EXTRA_VERSION, version),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // commit returns at once; the outcome arrives asynchronously through the status
                // intent, keyed by session id.
                session.commit(status.intentSender)
            }
            // This message means the install was committed, not that it finished.
            BridgeState.update { it.copy(update = "Installation de la version $version…") }
        } catch (e: Exception) {
            // Any failure, including a feed without version or url, ends here and shows the
            // exception's message.
            BridgeState.update { it.copy(update = "Mise à jour impossible : ${e.message}") }
        }
    }

    /** Compares dotted versions number by number, so 1.10.0 is newer than 1.9.2. */
    private fun compare(a: String, b: String): Int {
        // Parts that are not numbers count as 0, so "1.x" compares like "1.0".
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            // Missing parts count as 0, so "1.2" against "1.2.1" is decided at index 2, where 0 <
            // 1, giving -1.
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    fun notify(ctx: Context, title: String, text: String, intent: Intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // overwrite its extras.
        val tap = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, Notifications.CH_ALERTS)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // The fixed ID_UPDATE replaces any earlier update alert.
        ctx.getSystemService(NotificationManager::class.java).notify(Notifications.ID_UPDATE, n)
    }
}
