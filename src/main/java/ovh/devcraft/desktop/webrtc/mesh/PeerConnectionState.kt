package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCPeerConnectionState

/**
 * Matches [RTCPeerConnectionState].
 */
enum class PeerConnectionState {
    /**
     * Entries mirror RTCPeerConnectionState one to one so the mappings below stay exhaustive.
     */
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
}

/**
 * Converts a [PeerConnectionState] to a [RTCPeerConnectionState].
 *
 * @return The corresponding [RTCPeerConnectionState].
 */
fun PeerConnectionState.toRTCPeerConnectionState(): RTCPeerConnectionState {
    // The when has no else branch, so adding an entry to PeerConnectionState breaks compilation
    // until it is mapped here.
    return when (this) {
        PeerConnectionState.NEW -> RTCPeerConnectionState.NEW
        PeerConnectionState.CONNECTING -> RTCPeerConnectionState.CONNECTING
        PeerConnectionState.CONNECTED -> RTCPeerConnectionState.CONNECTED
        PeerConnectionState.DISCONNECTED -> RTCPeerConnectionState.DISCONNECTED
        PeerConnectionState.FAILED -> RTCPeerConnectionState.FAILED
        PeerConnectionState.CLOSED -> RTCPeerConnectionState.CLOSED
    }
}

/**
 * Converts a [RTCPeerConnectionState] to a [PeerConnectionState].
 *
 * @return The corresponding [PeerConnectionState].
 */
fun RTCPeerConnectionState.toPeerConnectionState(): PeerConnectionState {
    // The when has no else branch, so a new RTCPeerConnectionState constant causes a compile error
    // until it is mapped here; this function and toRTCPeerConnectionState round-trip every value
    // unchanged.
    return when (this) {
        RTCPeerConnectionState.NEW -> PeerConnectionState.NEW
        RTCPeerConnectionState.CONNECTING -> PeerConnectionState.CONNECTING
        RTCPeerConnectionState.CONNECTED -> PeerConnectionState.CONNECTED
        RTCPeerConnectionState.DISCONNECTED -> PeerConnectionState.DISCONNECTED
        RTCPeerConnectionState.FAILED -> PeerConnectionState.FAILED
        RTCPeerConnectionState.CLOSED -> PeerConnectionState.CLOSED
    }
}
