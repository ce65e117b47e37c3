/*
 * Persists the server address, device identity, pairing and secrets in one private preferences
 * file that every instance reads and writes directly. Pairing fields are written and cleared
 * together, and a new pairing drops both secrets.
 */
package ovh.fyl.tel

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.applicationContext.getSharedPreferences("fyl", Context.MODE_PRIVATE)

    /**
     * Absent or blank values fall back to the default address; the setter trims spaces and all
     * trailing slashes, so an address ending in // is stored without them.
     */
    var serverUrl: String
        get() = sp.getString("serverUrl", null)?.takeIf { it.isNotBlank() } ?: "https://tel.example"
        set(v) = sp.edit().putString("serverUrl", v.trim().trimEnd('/')).apply()

    /** Identifiant stable de ce téléphone, créé au premier accès. */
    val deviceId: String
        get() {
            var id = sp.getString("deviceId", null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                sp.edit().putString("deviceId", id).apply()
            }
            return id
        }

    val pairId: String? get() = sp.getString("pairId", null)
    val token: String? get() = sp.getString("token", null)
    var peerName: String?
        get() = sp.getString("peerName", null)
        set(v) = sp.edit().putString("peerName", v).apply()

    /**
     * Needs both pairId and token; peerName and the secrets play no part.
     */
    val isPaired: Boolean get() = pairId != null && token != null

    // commit() : les secrets sont écrits de façon synchrone.
    /** Secret partagé avec le PC. */
    var secret: String?
        get() = sp.getString("secret", null)
        set(v) { sp.edit().putString("secret", v).commit() }

    /** Secret en attente, gardé à part du secret actif. */
    var pendingSecret: String?
        get() = sp.getString("pendingSecret", null)
        set(v) { sp.edit().putString("pendingSecret", v).commit() }

    /**
     * Defaults to true when never set.
     */
    var keepAwake: Boolean
        get() = sp.getBoolean("keepAwake", true)
        set(v) = sp.edit().putBoolean("keepAwake", v).apply()

    fun savePairing(pairId: String, token: String, peerName: String?) {
        sp.edit().putString("pairId", pairId).putString("token", token)
            .putString("peerName", peerName)
            // Un nouvel appairage efface les secrets de l'appairage précédent.
            .remove("secret").remove("pendingSecret").commit()
    }

    /**
     * Leaves deviceId, serverUrl and keepAwake in place, so the phone keeps its identity after
     * unpairing.
     */
    fun clearPairing() {
        sp.edit().remove("pairId").remove("token").remove("peerName")
            .remove("secret").remove("pendingSecret").commit()
    }
}
