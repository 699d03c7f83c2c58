/*
 * Turns peer connection callbacks into actions on the shared ManagedPeerConnection. Each local ICE
 * candidate becomes a RoomICE signaling message that is sent at once if the local description has
 * been set, or otherwise queued in bufferedOutgoingIceCandidates. State changes are mirrored into
 * _peerConnectionState, and a FAILED or CLOSED state disposes the connection. A remote data
 * channel is kept only if its label matches, then set up on webrtcDispatcher. The other callbacks
 * only log.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.media.MediaStream
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.signaling.RoomMessage

/**
 * Handles PeerConnection events, buffers ICE candidates, and manages state transitions.
 */
class ManagedPeerConnectionObserver(
    private val connection: ManagedPeerConnection
) : PeerConnectionObserver {

    override fun onIceCandidate(candidate: RTCIceCandidate) {
        // Create the outgoing message
        val iceMessage = RoomMessage.RoomICE(
            connection.roomUuid,
            connection.localPeerId,
            connection.remotePeerId,
            candidate.sdp,
            candidate.serverUrl,
            candidate.sdpMid,
            candidate.sdpMLineIndex,
        )

        // The flag is read inside the launched coroutine, so the choice follows its value when the
        // coroutine runs, not when the callback fired; candidates added to the queue are not sent
        // by this method.
        connection.scope.launch {
            if (connection.hasSetLocalDescription.value) {
                connection.signalingInterface.sendMessage(iceMessage)
            } else {
                connection.bufferedOutgoingIceCandidates.add(iceMessage)
            }
        }
    }

    override fun onConnectionChange(newState: RTCPeerConnectionState?) {
        Log.d("${connection.logTag}: PeerConnection state changed: $newState")
        // A null state is logged but not stored, and it cannot match the dispose check below.
        newState?.also { state ->
            connection._peerConnectionState.value = state
        }

        // Only these two states dispose the connection; DISCONNECTED is stored but keeps it alive.
        if (newState == RTCPeerConnectionState.FAILED || newState == RTCPeerConnectionState.CLOSED) {
            Log.i("${connection.logTag}: Connection state is $newState, disposing connection.")
            connection.dispose()
        }
    }

    override fun onDataChannel(channel: RTCDataChannel?) {
        Log.i("${connection.logTag}: onDataChannel received: Label='${channel?.label}', State='${channel?.state}'")
        // A channel with any other label is closed instead of being stored.
        if (channel?.label == connection.dataChannelLabel) {
            connection.dataChannel = channel

            // The observer and sender are set up before the open check, so an already-open channel
            // is signalled only once it can send and receive.
            connection.scope.launch(connection.webrtcDispatcher) {
                connection.setupDataChannelObserverAndTx(channel)
                connection.checkAndSignalDataChannelOpen(channel)
            }
        } else {
            Log.w("${connection.logTag}: Received DataChannel with unexpected label: ${channel?.label}")
            channel?.close()
        }
    }

    override fun onIceConnectionChange(newState: RTCIceConnectionState?) {
        println("${connection.logTag}: ICE Connection state changed: $newState")
    }

    override fun onIceGatheringChange(newState: RTCIceGatheringState?) {
        Log.d("${connection.logTag}: ICE Gathering state changed: $newState")
    }

    override fun onSignalingChange(state: RTCSignalingState?) {
        Log.d("${connection.logTag}: Signaling state changed: $state")
    }

    override fun onIceCandidateError(event: RTCPeerConnectionIceErrorEvent?) {
        Log.e("${connection.logTag}: onIceCandidateError: Addr=${event?.address}, Port=${event?.port}, Code=${event?.errorCode}, Text='${event?.errorText}'")
    }

    override fun onAddStream(stream: MediaStream?) {
        Log.d("${connection.logTag}: onAddStream: ${stream?.id()}")
    }

    override fun onRemoveStream(stream: MediaStream?) {
        Log.d("${connection.logTag}: onRemoveStream: ${stream?.id()}")
    }

    override fun onRenegotiationNeeded() {
        Log.i("${connection.logTag}: onRenegotiationNeeded")
    }

    override fun onStandardizedIceConnectionChange(state: RTCIceConnectionState?) {
        Log.d("${connection.logTag}: Standardized ICE Connection state: $state")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        println("${connection.logTag}: ICE Connection receiving change: $receiving")
    }
}
