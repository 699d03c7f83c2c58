package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.signaling.RoomMessage

// Internal suspend functions for the managed connection's WebRTC logic

internal suspend fun ManagedPeerConnection.initiateOfferBlock() {
    // Offer order: data channel, create offer, set local description, send offer, then flush our
    // buffered ICE candidates.
    withContext(Dispatchers.IO) {
        Log.i("$logTag: Initiating offer...")
        val pc = peerConnection ?: run {
            Log.e("$logTag: PeerConnection is null, cannot create offer.")
            return@withContext
        }

        // Create Data Channel BEFORE creating the offer
        createDataChannelInternal(pc)

        // The data channel must exist first so the offer includes it; created afterwards, it would
        // not appear in this SDP.
        val offer = createOfferInternal(pc)
        if (offer == null) {
            Log.e("$logTag: Failed to create offer.")
            return@withContext
        }

        Log.d("$logTag: Offer created, setting local description.")
        val localSet = setLocalDescriptionInternal(pc, offer)
        // If this fails, no offer is sent and buffered outgoing candidates are held back.
        if (!localSet) {
            Log.e("$logTag: Failed to set local description for offer.")
            return@withContext
        }

        Log.i("$logTag: Local description set, sending offer via signaling.")
        val offerMessage = RoomMessage.RoomSDP(
            roomUuid, localPeerId, remotePeerId, offer.sdpType.name, offer.sdp
        )
        signalingInterface.sendMessage(offerMessage)

        // After setting local description, any buffered outgoing ICE candidates can be sent.
        emitBufferedOutgoingIceCandidates()
    }
}
