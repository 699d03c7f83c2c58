package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.signaling.RoomMessage

/**
 * Applies a remote SDP and, for an offer, answers it; buffered remote ICE candidates are flushed
 * on every path after the remote description is set.
 */
internal suspend fun ManagedPeerConnection.handleSdpMessageBlock(sdpMessage: RoomMessage.RoomSDP) {
    withContext(Dispatchers.IO) {
        val pc = peerConnection ?: return@withContext
        // valueOf throws IllegalArgumentException if typeSDP is not an exact RTCSdpType constant
        // name.
        val sdpType = RTCSdpType.valueOf(sdpMessage.typeSDP)
        val remoteSdp = RTCSessionDescription(sdpType, sdpMessage.data)

        Log.i("$logTag: Received SDP ${sdpMessage.typeSDP}, setting remote description.")
        val remoteSet = setRemoteDescriptionInternal(pc, remoteSdp)
        // If the remote description fails, buffered candidates stay buffered, since adding them
        // needs a remote description.
        if (!remoteSet) {
            Log.e("$logTag: Failed to set remote description.")
            return@withContext
        }
        Log.i("$logTag: Remote description set successfully.")

        if (sdpType == RTCSdpType.OFFER) {
            // If we received an offer, create and send an answer
            Log.i("$logTag: Received offer, creating answer...")
            // Only warn here; the DataChannel is expected to come from PeerConnectionObserver
            if (dataChannel == null) {
                Log.w("$logTag: DataChannel is null on offer receipt, PeerConnectionObserver should create it.")
            }

            val answer = createAnswerInternal(pc)
            if (answer == null) {
                Log.e("$logTag: Failed to create answer.")
                // Add any buffered remote ICE candidates
                processBufferedIncomingIceCandidates(pc)
                return@withContext
            }

            Log.d("$logTag: Answer created, setting local description.")
            val localSet = setLocalDescriptionInternal(pc, answer)
            if (!localSet) {
                Log.e("$logTag: Failed to set local description for answer.")
                // Add any buffered remote ICE candidates
                processBufferedIncomingIceCandidates(pc)
                return@withContext
            }

            Log.i("$logTag: Local description set, sending answer via signaling.")
            val answerMessage = RoomMessage.RoomSDP(
                roomUuid, localPeerId, remotePeerId, answer.sdpType.name, answer.sdp
            )
            // The answer goes out before our buffered candidates, so the remote side has our
            // description before our ICE candidates arrive.
            signalingInterface.sendMessage(answerMessage)

            // Process any ICE candidates received from remote that arrived before remote SDP
            emitBufferedOutgoingIceCandidates() // Send our own buffered candidates now
            processBufferedIncomingIceCandidates(pc) // Add remote candidates now
        } else {
            // Add any buffered remote ICE candidates
            processBufferedIncomingIceCandidates(pc)
        }
    }
}
