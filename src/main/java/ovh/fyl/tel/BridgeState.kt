/*
 * Keeps one immutable Snapshot of the link state, replaced through update and pushed to listeners
 * on the main thread in update order.
 */
package ovh.fyl.tel

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * État de la liaison, observable : chaque changement est transmis aux abonnés
 * sur le fil principal.
 */
object BridgeState {
    data class Snapshot(
        val server: Boolean = false,
        val paired: Boolean = false,
        val peerName: String? = null,
        val peerOnline: Boolean = false,
        val p2p: String = "off",
        val connType: String? = null,
        val pairCode: String? = null,
        val pairExpiresAt: Long = 0,
        val pairError: String? = null,
        val error: String? = null,
        val update: String? = null,
        val btAudio: Boolean? = null,
        val btName: String? = null,
    )

    @Volatile
    var snap: Snapshot = Snapshot()
        private set

    private val listeners = CopyOnWriteArraySet<(Snapshot) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Synchronized so concurrent transforms apply one after another; s pins this call's result, so
     * the posted callback delivers it even if a later update has already replaced snap.
     */
    @Synchronized
    fun update(f: (Snapshot) -> Snapshot) {
        snap = f(snap)
        val s = snap
        main.post { listeners.forEach { it(s) } }
    }

    /**
     * The first call to l runs on the caller's thread, not necessarily the main one.
     */
    fun listen(l: (Snapshot) -> Unit) {
        listeners.add(l)
        l(snap)
    }

    fun unlisten(l: (Snapshot) -> Unit) {
        listeners.remove(l)
    }
}
