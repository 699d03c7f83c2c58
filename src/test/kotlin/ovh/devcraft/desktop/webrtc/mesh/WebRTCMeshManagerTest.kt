/*
 * Runs real WebRTCMeshManagers against one in-process SignalingRelay, so any room message one
 * manager sends reaches every client attached to it. Each body runs under meshTest's timeout.
 * Managers made by manager() are recorded so that leave() can disconnect the ones still connected.
 * mesh builds the full mesh from joins made one at a time.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCDataChannelState
import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ovh.devcraft.webrtc.coopcursors.Ping
import ovh.devcraft.webrtc.coopcursors.Pong
import ovh.devcraft.webrtc.signaling.RelaySignalingClient
import ovh.devcraft.webrtc.signaling.RoomMessage
import ovh.devcraft.webrtc.signaling.SignalingRelay

class WebRTCMeshManagerTest {
    private val room = "test-room"
    private val relay = SignalingRelay()
    private val managers = mutableListOf<WebRTCMeshManager>()

    /**
     * A wait that never ends throws TimeoutCancellationException here, which fails the test
     * instead of blocking the run.
     */
    private fun meshTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000, block) }

    private fun manager() = WebRTCMeshManager(RelaySignalingClient(relay)).also { managers += it }

    /**
     * Returns only once CONNECTED. connect sets that just after sending the NewPeer announcement,
     * so the peers already in the room have been told of this one.
     */
    private suspend fun join(id: String) = manager().also { manager ->
        manager.connect(room, id)
        manager.managerState.first { it == MeshState.CONNECTED }
    }

    /** Joins the peers one after the other and waits until each is connected to all the others with an open channel. */
    private suspend fun mesh(vararg ids: String): Map<String, WebRTCMeshManager> {
        // associateWith joins in order, each join awaited, so a newcomer announces itself only to
        // the peers already there.
        val mesh = ids.associateWith { join(it) }
        for ((id, manager) in mesh) {
            // For bob in alice, bob, carol, this waits for exactly alice and carol to be
            // CONNECTED. A connected peer may still lack an open channel, hence the next wait.
            manager.peerStates.first { states -> states.keys == mesh.keys - id && states.values.all { it == PeerConnectionState.CONNECTED } }
            manager.peerConnections.value.values.forEach { it.waitForDataChannelReady() }
        }
        return mesh
    }

    @AfterTest
    fun leave() = runBlocking {
        // disconnect reads the room id that connect sets. Managers that a test already
        // disconnected or left in ERROR are skipped.
        managers.filter { it.managerState.value == MeshState.CONNECTED }.forEach { it.disconnect() }
    }

    @Test
    fun `joining a room connects the manager and the peers already there learn of it`() = meshTest {
        val alice = join("alice")
        val bob = manager()
        assertEquals(MeshState.DISCONNECTED, bob.managerState.value)
        bob.connect(room, "bob")
        bob.managerState.first { it == MeshState.CONNECTED }
        // alice learns of bob only through his NewPeer announcement, and answers it with the offer
        // that builds this connection.
        alice.peerStates.first { it["bob"] == PeerConnectionState.CONNECTED }
    }

    @Test
    fun `three peers form a mesh of connected peers with open data channels`() = meshTest {
        for ((id, manager) in mesh("alice", "bob", "carol")) {
            assertEquals(setOf("alice", "bob", "carol") - id, manager.peerConnections.value.keys)
            assertTrue(manager.peerConnections.value.values.all { it.dataChannelState.value == RTCDataChannelState.OPEN })
        }
    }

    @Test
    fun `a broadcast reaches every peer and a message to one peer reaches it alone`() = meshTest {
        val mesh = mesh("alice", "bob", "carol")
        val (alice, bob, carol) = listOf("alice", "bob", "carol").map { mesh.getValue(it) }
        // UNDISPATCHED subscribes each collector before the sends below. The message flow keeps no
        // replay, so a later subscriber would miss them.
        val aliceGets = async(start = UNDISPATCHED) { alice.incomingMessages.first() }
        val bobGets = async(start = UNDISPATCHED) { bob.incomingMessages.first() }
        val carolGets = async(start = UNDISPATCHED) { carol.incomingMessages.take(2).toList() }

        alice.broadcastMessage(Ping())
        bob.peerConnections.value.getValue("alice").sendDataMessage(Pong())
        // Ordered channels: a Pong wrongly sent to carol would reach her before this Ping.
        bob.broadcastMessage(Ping())

        // alice also gets bob's broadcast Ping, but on the same ordered channel and after the
        // Pong, so first() yields the Pong.
        val (pongFrom, pong) = aliceGets.await()
        assertEquals("bob", pongFrom)
        assertNotNull(assertIs<Pong>(pong).senderSendAt)
        val (pingFrom, ping) = bobGets.await()
        assertEquals("alice", pingFrom)
        assertNotNull(assertIs<Ping>(ping).receiveTime)
        val carolMessages = carolGets.await()
        // Compared as a set, because the two Pings travel on different connections and their order
        // is not fixed.
        assertEquals(setOf("alice", "bob"), carolMessages.map { it.first }.toSet())
        assertTrue(carolMessages.all { (_, message) -> message is Ping && message.receiveTime != null })
    }

    @Test
    fun `a peer that leaves is dropped by the others`() = meshTest {
        val mesh = mesh("alice", "bob", "carol")
        val carol = mesh.getValue("carol")
        carol.disconnect()
        // disconnect suspends until every peer is removed and the signalling job is joined, so its
        // end state can be checked at once.
        assertEquals(MeshState.DISCONNECTED, carol.managerState.value)
        assertEquals(emptyMap(), carol.peerConnections.value)
        // Told by carol's PeerLeft at once; without it, only the connection's failure, seconds later, would drop her.
        withTimeout(5_000) {
            for (id in listOf("alice", "bob")) {
                val manager = mesh.getValue(id)
                // peerStates is derived from peerConnections through transformLatest and stateIn,
                // and it can lag behind it, so both are awaited.
                manager.peerConnections.first { "carol" !in it }
                manager.peerStates.first { "carol" !in it }
            }
        }
    }

    @Test
    fun `a failing signalling connection lands on the error flow and sets ERROR`() = meshTest {
        // Delegates to a relay client, except for the connect call, which throws.
        val failing = object : SignalingClientInterface by RelaySignalingClient(relay) {
            override suspend fun connectAndManageReconnections(
                roomUuid: String,
                peerUuid: String,
                onInitialSignalisationConnected: suspend () -> Unit,
            ) = throw IOException("signalling server unreachable")
        }
        val manager = WebRTCMeshManager(failing)
        // errorFlow keeps no replay, so it is subscribed before connect launches the failing call.
        val error = async(start = UNDISPATCHED) { manager.errorFlow.first() }
        manager.connect(room, "alice")
        assertEquals("signalling server unreachable", error.await().message)
        // The scope's handler puts the exception on errorFlow and sets ERROR. CONNECTED is never
        // reached, because the callback never runs.
        manager.managerState.first { it == MeshState.ERROR }
    }

    @Test
    fun `messages for another room or peer, echoes, and SDP or ICE from unknown peers make no connection`() = meshTest {
        val alice = join("alice")
        // Attached to the relay without a manager: whatever it sends reaches alice's client.
        val other = RelaySignalingClient(relay)
        // The cases to drop: the wrong room, the wrong addressee, an echo of alice's own id, and
        // an ANSWER or candidate from a peer that alice has no connection to.
        listOf(
            RoomMessage.RoomSDP("another-room", "ghost", "alice", "OFFER", "v=0"),
            RoomMessage.NewPeer("another-room", "ghost"),
            RoomMessage.RoomSDP(room, "ghost", "carol", "OFFER", "v=0"),
            RoomMessage.RoomSDP(room, "alice", "alice", "OFFER", "v=0"),
            RoomMessage.RoomSDP(room, "ghost", "alice", "ANSWER", "v=0"),
            RoomMessage.RoomICE(room, "ghost", "alice", "candidate:0", null, "0", 0),
        ).forEach { other.sendMessage(it) }

        // The mesh goes on working for a real newcomer.
        val bob = join("bob")
        alice.peerStates.first { it["bob"] == PeerConnectionState.CONNECTED }
        bob.peerStates.first { it["alice"] == PeerConnectionState.CONNECTED }
        // Only bob remains, so none of the messages above left a connection behind.
        assertEquals(setOf("bob"), alice.peerConnections.value.keys)
    }
}
