/*
 * Stand-in for the room signalling server and its client, which are not part of this project: an
 * in-process relay that passes every RoomMessage one attached client sends to every attached
 * client, as the room's server would. Compiled with the tests and the example only.
 */
package ovh.devcraft.webrtc.signaling

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import ovh.devcraft.desktop.webrtc.mesh.SignalingClientInterface
import ovh.devcraft.smo.FeatureState

/** Plays the signalling server: relays each message to every attached client. */
class SignalingRelay {
    private val clients = CopyOnWriteArrayList<RelaySignalingClient>()

    fun attach(client: RelaySignalingClient) {
        clients += client
    }

    suspend fun relay(message: RoomMessage) {
        clients.forEach { it.deliver(message) }
    }
}

/** A signalling client attached to [relay]. */
class RelaySignalingClient(private val relay: SignalingRelay) : SignalingClientInterface {
    private val _connectionState = MutableStateFlow(FeatureState.DISCONNECTED)
    override val connectionState: StateFlow<FeatureState> = _connectionState.asStateFlow()

    // Unbounded, as a server connection's queue: a client that relays from inside its own
    // collector never waits on itself.
    private val _messagesReceived = MutableSharedFlow<RoomMessage>(extraBufferCapacity = Int.MAX_VALUE)
    override val messagesReceived: SharedFlow<RoomMessage> = _messagesReceived.asSharedFlow()

    init {
        relay.attach(this)
    }

    internal suspend fun deliver(message: RoomMessage) = _messagesReceived.emit(message)

    override suspend fun sendMessage(roomMessage: RoomMessage) = relay.relay(roomMessage)

    override suspend fun connectAndManageReconnections(
        roomUuid: String,
        peerUuid: String,
        onInitialSignalisationConnected: suspend () -> Unit,
    ) {
        _connectionState.value = FeatureState.CONNECTED
        onInitialSignalisationConnected()
        awaitCancellation()
    }

    override suspend fun disconnectClient() {
        _connectionState.value = FeatureState.DISCONNECTED
    }
}
