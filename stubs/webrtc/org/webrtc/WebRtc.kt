/*
 * Stand-in for the Android WebRTC library (org.webrtc), whose native code can't load on the JVM and
 * which leaves out loopback. It keeps only the members PeerLink and the PC stand-in call, and carries
 * the data channel over a TCP socket on 127.0.0.1: each side's SDP holds a fresh a=fingerprint line,
 * the answerer publishes a "host" candidate with the port it listens on, the offerer connects to it
 * and proves its fingerprint, then frames (length, binary flag, bytes) carry the messages in order.
 */
package org.webrtc

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import kotlin.concurrent.thread

class MediaConstraints
class MediaStream
class RtpReceiver

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class RTCStats(val type: String, val members: Map<String, Any>)
class RTCStatsReport(val statsMap: Map<String, RTCStats>)
fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Any?) = Builder()
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * Both the configuration and its ICE servers are ignored here, while the real factory uses
     * them to gather candidates.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        // Does nothing in this stub; the real WebRTC library loads and initializes its native code
        // here.
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class DataChannel internal constructor(private val label: String, private val link: PeerConnection) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }
    class Init
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer?)
    }

    @Volatile internal var state = State.CONNECTING
    private var observer: Observer? = null
    // Messages that arrive before an observer is registered wait for it, as in the native library.
    private val queued = ArrayList<Buffer>()

    fun label() = label
    fun state() = state
    /**
     * Always 0 in this stub; the real channel reports the bytes queued but not yet sent.
     */
    fun bufferedAmount() = 0L
    fun send(buffer: Buffer): Boolean = state == State.OPEN && link.write(buffer)
    fun close() = link.close()
    /**
     * Empty in this stub, while the real channel frees its native object.
     */
    fun dispose() {}

    @Synchronized fun registerObserver(o: Observer) {
        observer = o
        queued.forEach { o.onMessage(it) }
        queued.clear()
    }

    @Synchronized fun unregisterObserver() { observer = null }

    @Synchronized internal fun deliver(b: Buffer) { observer?.onMessage(b) ?: queued.add(b) }

    internal fun changeState(s: State) {
        state = s
        synchronized(this) { observer }?.onStateChange()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val urls: List<String>) {
        class Builder(private val urls: List<String>) {
            /**
             * The username and password are dropped in this stub, whereas the real builder stores
             * them as TURN credentials.
             */
            fun setUsername(u: String) = this
            fun setPassword(p: String) = this
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
        fun onConnectionChange(newState: PeerConnectionState?) {}
    }

    private val fingerprint = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .joinToString(":") { "%02X".format(it) }
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    private var channel: DataChannel? = null
    private var server: ServerSocket? = null
    private var socket: Socket? = null
    private var out: DataOutputStream? = null
    @Volatile private var closed = false

    private fun sdp() = "v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\n" +
        "a=fingerprint:sha-256 $fingerprint\r\na=mid:0\r\n"

    private fun fingerprintOf(d: SessionDescription?) =
        Regex("a=fingerprint:\\S+ (\\S+)").find(d?.description ?: "")?.groupValues?.get(1)

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label, this).also { channel = it }

    /**
     * The constraints are ignored, and the observer is called at once on the caller's thread; the
     * real library calls back later on its own thread.
     */
    fun createOffer(o: SdpObserver, c: MediaConstraints) =
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(o: SdpObserver, c: MediaConstraints) =
        if (remoteDescription == null) o.onCreateFailure("no remote offer")
        else o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))

    fun setLocalDescription(o: SdpObserver, d: SessionDescription) {
        localDescription = d
        o.onSetSuccess()
        if (d.type == SessionDescription.Type.ANSWER) listen()
    }

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) {
        // Only the presence of a fingerprint line is checked here, while the real library parses
        // the whole SDP and rejects descriptions that don't fit the signaling state.
        if (fingerprintOf(d) == null) return o.onSetFailure("no fingerprint")
        remoteDescription = d
        o.onSetSuccess()
    }

    /** The answerer listens on loopback and publishes that address as its host candidate. */
    private fun listen() {
        val s = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { server = it }
        thread(isDaemon = true) {
            observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 tcp 1 127.0.0.1 ${s.localPort} typ host"))
            while (!closed) {
                val sock = runCatching { s.accept() }.getOrNull() ?: break
                val input = DataInputStream(sock.getInputStream())
                val hello = runCatching { input.readUTF().split("\n", limit = 2) }.getOrNull()
                // Only the offerer whose fingerprint stands in the remote description is taken.
                if (hello == null || hello[0] != fingerprintOf(remoteDescription) || socket != null) {
                    sock.close()
                    continue
                }
                val dc = DataChannel(hello[1], this).also { channel = it }
                attach(sock, input)
                observer.onDataChannel(dc)
                break
            }
        }
    }

    /** The offerer connects to the answerer's host candidate once the answer is set. */
    fun addIceCandidate(c: IceCandidate): Boolean {
        val port = Regex("127\\.0\\.0\\.1 (\\d+) typ host").find(c.sdp)?.groupValues?.get(1)?.toInt() ?: return false
        if (localDescription?.type != SessionDescription.Type.OFFER || remoteDescription == null || socket != null) return true
        thread(isDaemon = true) {
            val sock = runCatching { Socket(InetAddress.getLoopbackAddress(), port) }.getOrNull()
                ?: return@thread observer.onConnectionChange(PeerConnectionState.FAILED)
            DataOutputStream(sock.getOutputStream()).writeUTF("$fingerprint\n${channel?.label() ?: ""}")
            attach(sock, DataInputStream(sock.getInputStream()))
        }
        return true
    }

    private fun attach(sock: Socket, input: DataInputStream) {
        socket = sock
        out = DataOutputStream(sock.getOutputStream())
        val dc = channel ?: return
        dc.state = DataChannel.State.OPEN
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
        dc.changeState(DataChannel.State.OPEN)
        thread(isDaemon = true) {
            try {
                while (true) {
                    val bytes = ByteArray(input.readInt())
                    val binary = input.readBoolean()
                    input.readFully(bytes)
                    dc.deliver(DataChannel.Buffer(ByteBuffer.wrap(bytes), binary))
                }
            } catch (e: Exception) {
                dc.changeState(DataChannel.State.CLOSED)
                if (!closed) observer.onConnectionChange(PeerConnectionState.CLOSED)
            }
        }
    }

    internal fun write(b: DataChannel.Buffer): Boolean {
        val bytes = ByteArray(b.data.remaining()).also { b.data.duplicate().get(it) }
        val o = out ?: return false
        return runCatching {
            synchronized(o) {
                o.writeInt(bytes.size)
                o.writeBoolean(b.binary)
                o.write(bytes)
                o.flush()
            }
        }.isSuccess
    }

    /** Once connected, the selected pair joins two "host" candidates on loopback. */
    fun getStats(callback: RTCStatsCollectorCallback) {
        val stats = if (socket == null) emptyMap() else mapOf(
            "T" to RTCStats("transport", mapOf("selectedCandidatePairId" to "P")),
            "P" to RTCStats("candidate-pair", mapOf("localCandidateId" to "L", "remoteCandidateId" to "R",
                "nominated" to true, "state" to "succeeded")),
            "L" to RTCStats("local-candidate", mapOf("candidateType" to "host")),
            "R" to RTCStats("remote-candidate", mapOf("candidateType" to "host")),
        )
        thread(isDaemon = true) { callback.onStatsDelivered(RTCStatsReport(stats)) }
    }

    fun close() {
        closed = true
        runCatching { server?.close() }
        runCatching { socket?.close() }
    }

    /**
     * Empty here, while the real connection frees its native resources.
     */
    fun dispose() {}
}
