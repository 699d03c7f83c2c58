/*
 * Defines the contract for a mesh room's signaling connection: it sends room messages, connects
 * and handles reconnections, disconnects, and exposes connection state and incoming messages as
 * flows.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

interface SignalingClientInterface {
    suspend fun sendMessage(roomMessage: RoomMessage)
    suspend fun connectAndManageReconnections(
        roomUuid: String,
        peerUuid: String,
        onInitialSignalisationConnected: suspend () -> Unit,
    )

    suspend fun disconnectClient()

    /**
     * Being a StateFlow, this always holds a current value, so a new collector sees the present
     * state at once.
     */
    val connectionState: StateFlow<FeatureState>
    val messagesReceived: SharedFlow<RoomMessage>
}
