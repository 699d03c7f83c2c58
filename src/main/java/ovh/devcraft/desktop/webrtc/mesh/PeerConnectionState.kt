package ovh.devcraft.desktop.webrtc.mesh

/**
 * Matches [RTCPeerConnectionState].
 */
enum class PeerConnectionState {
    /**
     * Entries mirror RTCPeerConnectionState one to one so the mappings in PeerConnectionStateKt
     * stay exhaustive.
     */
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
}
