/*
 * Turns a map of peer connections into one flow of peer id to converted connection state. With no
 * peers a single empty map is emitted; otherwise each connection's state flow is combined, and the
 * latest states are paired back with the map keys by position. The result is re-emitted into the
 * calling collector.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCPeerConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Map<String, PeerConnectionState>>.emitPeerConnectionStates(
    connectionsMap: Map<String, ManagedPeerConnection>
) {
    val newFlow = if (connectionsMap.isEmpty()) {
        flowOf(emptyMap())
    } else {
        val flows = connectionsMap.map { it.value.peerConnectionState }
        // The flows are taken in the map's iteration order, so state i lines up with key i in the
        // zip.
        combinePeerConnectionStates(flows.toTypedArray(), connectionsMap)
    }
    emitAll(newFlow)
}

/**
 * Combines the connections' state flows, given in the order of [connectionsMap], into one map of
 * peer id to state.
 */
internal fun combinePeerConnectionStates(
    flows: Array<out Flow<RTCPeerConnectionState>>,
    connectionsMap: Map<String, ManagedPeerConnection>
): Flow<Map<String, PeerConnectionState>> = combine(*flows) { states ->
    connectionsMap.keys.zip(states.map { it.toPeerConnectionState() }).toMap()
}
