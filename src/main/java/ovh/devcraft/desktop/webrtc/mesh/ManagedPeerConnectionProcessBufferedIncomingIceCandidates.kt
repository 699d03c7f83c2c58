/*
 * Adds each given candidate to pc through addIceCandidateInternal, one at a time in list order; an
 * empty list does nothing.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection

/**
 * Processes buffered incoming ICE candidates
 */
internal suspend fun ManagedPeerConnection.processBufferedIceBlock(
    candidatesToAdd: List<RTCIceCandidate>,
    pc: RTCPeerConnection
) {
    candidatesToAdd.forEach { candidate ->
        addIceCandidateInternal(pc, candidate)
    }
}
