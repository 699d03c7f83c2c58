package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Map<String, PeerConnectionState>>.emitPeerConnectionStates(
    connectionsMap: Map<String, ManagedPeerConnection>
) {
    // Combining zero flows would never emit, so an empty map is emitted directly to keep observers
    // updated.
    val newFlow = if (connectionsMap.isEmpty()) {
        flowOf(emptyMap())
    } else {
        val flows = connectionsMap.map { it.value.peerConnectionState }
        combinePeerConnectionStates(flows.toTypedArray(), connectionsMap)
    }
    // Relays the combined states until the upstream switches to a newer connections map.
    emitAll(newFlow)
}
