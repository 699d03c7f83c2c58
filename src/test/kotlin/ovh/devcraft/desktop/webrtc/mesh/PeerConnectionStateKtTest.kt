/*
 * Checks that PeerConnectionState and the library's RTCPeerConnectionState pair up by name, and
 * that a round trip from either enum returns the state it started from.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCPeerConnectionState
import kotlin.test.Test
import kotlin.test.assertEquals

class PeerConnectionStateKtTest {
    @Test
    fun `every state converts both ways to the state of the same name`() {
        for (state in PeerConnectionState.entries) {
            assertEquals(state.name, state.toRTCPeerConnectionState().name)
            assertEquals(state, state.toRTCPeerConnectionState().toPeerConnectionState())
        }
        for (state in RTCPeerConnectionState.entries) {
            assertEquals(state, state.toPeerConnectionState().toRTCPeerConnectionState())
        }
    }
}
