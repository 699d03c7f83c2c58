/*
 * Adds one remote ICE candidate to the peer connection on the IO dispatcher, suspending the caller
 * until the call returns.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addIceCandidateBlock(pc: RTCPeerConnection, candidate: RTCIceCandidate) =
    withContext(Dispatchers.IO) {
        pc.addIceCandidate(candidate)
    }
