/*
 * Routes signaling room messages to the mesh manager's peer connections. Messages for another room
 * or sent by the local peer are dropped, and targeted messages must also be addressed to the local
 * id. A NewPeer launches addPeer; an OFFER from a peer without a connection creates, registers and
 * observes a new ManagedPeerConnection before handing it the offer; other SDP and ICE messages go
 * to the existing connection; PeerLeft removes the peer.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.signaling.RoomMessage

internal class WebRTCMeshManagerSignalingCollector(
    private val currentRoom: String,
    private val currentLocalId: String,
    private val launchScope: CoroutineScope,
    private val manager: WebRTCMeshManager,
) : FlowCollector<RoomMessage> {
    override suspend fun emit(message: RoomMessage) {
        // Messages that pass this filter yield their sender as remotePeerId; NewPeer and every
        // other message type return here.
        val remotePeerId = when (message) {
            is RoomMessage.TargetedRoomMessage -> {
                // A targeted message is kept only if it is for this room, addressed to the local
                // id and not sent by the local peer.
                if (message.room != currentRoom || message.to != currentLocalId || message.from == currentLocalId) return
                message.from
            }

            is RoomMessage.PeerLeft -> {
                if (message.room != currentRoom || message.from == currentLocalId) return
                message.from
            }

            is RoomMessage.NewPeer -> {
                if (message.room != currentRoom || message.from == currentLocalId) return
                if (WebRTCMeshManager.VERBOSE.value) Log.d("WebRTCMeshManager: Received NewPeer from ${message.from}.")
                // addPeer runs in a launched coroutine, so emit returns without waiting for the
                // connection to be set up.
                launchScope.launch { manager.addPeer(message.from) }
                return
            }

            else -> return
        }

        // Only TargetedRoomMessage and PeerLeft messages reach this point.
        when (message) {
            is RoomMessage.RoomSDP -> {
                // Only an OFFER from a peer with no connection yet builds one; answers and offers
                // for known peers take the else branch.
                if (message.typeSDP == "OFFER" && !manager._peerConnections.value.containsKey(remotePeerId)) {
                    if (WebRTCMeshManager.VERBOSE.value) Log.d("WebRTCMeshManager: Received offer from new peer $remotePeerId, creating connection.")
                    // Without a factory no connection can be built, so the manager moves to ERROR
                    // and the reason is published on the error flow.
                    if (manager.peerConnectionFactory == null) {
                        Log.e("WebRTCMeshManager: Cannot handle offer from $remotePeerId, PeerConnectionFactory is null.")
                        manager._managerState.value = MeshState.ERROR
                        manager._errorFlow.tryEmit(IllegalStateException("PeerConnectionFactory is null when handling offer"))
                        return
                    }
                    val newPeerConnection = ManagedPeerConnection(
                        currentLocalId,
                        remotePeerId,
                        manager.signalingInterface,
                        manager.rtcConfig,
                        manager.peerConnectionFactory!!,
                        manager.scope,
                        currentRoom
                    )
                    // update may rerun its lambda on contention, so the lambda only sets added, and
                    // the disposal or observation follows its final attempt.
                    var added = false
                    manager._peerConnections.update { current ->
                        if (current.containsKey(remotePeerId)) {
                            added = false
                            current
                        } else {
                            added = true
                            current + (remotePeerId to newPeerConnection)
                        }
                    }
                    // Only the connection that won the insert is observed; a copy built here that
                    // lost to a concurrent insert is disposed.
                    if (added) manager.observePeerConnection(newPeerConnection) else {
                        Log.w("WebRTCMeshManager: Peer $remotePeerId added concurrently while handling offer, using existing.")
                        newPeerConnection.dispose()
                    }
                    // Either way the offer goes to the connection actually stored in the map under
                    // this peer id.
                    if (added) newPeerConnection.handleSignalingMessage(message) else manager._peerConnections.value[remotePeerId]?.handleSignalingMessage(message)
                } else {
                    manager._peerConnections.value[remotePeerId]?.handleSignalingMessage(message)
                        ?: Log.w("WebRTCMeshManager: Received SDP for unknown or removed peer $remotePeerId")
                }
            }

            is RoomMessage.RoomICE -> {
                manager._peerConnections.value[remotePeerId]?.handleSignalingMessage(message)
                    ?: Log.w("WebRTCMeshManager: Received ICE for unknown or removed peer $remotePeerId")
            }

            is RoomMessage.PeerLeft -> {
                Log.i("WebRTCMeshManager: Received PeerLeft notification for ${message.from}")
                // Room and self checks for PeerLeft were already done in the filter above.
                manager.removePeer(message.from, "Received PeerLeft from signaling")
            }

            else -> {}
        }
    }
}
