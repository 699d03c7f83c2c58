/*
 * Releases a managed peer connection by calling its own dispose.
 */
package ovh.devcraft.desktop.webrtc.mesh

internal fun disposePeerConnection(peerConnection: ManagedPeerConnection) {
    peerConnection.dispose()
}
