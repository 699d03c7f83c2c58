/*
 * Example: alice, bob and carol join one room through the in-process signalling relay of stubs/,
 * alice broadcasts a Ping, bob answers her alone with a Pong, carol leaves, then all leave.
 * Run: mvn -q test-compile exec:exec
 */
package ovh.devcraft.desktop.webrtc.mesh.example

import kotlin.system.exitProcess

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import ovh.devcraft.desktop.webrtc.mesh.MeshState
import ovh.devcraft.desktop.webrtc.mesh.PeerConnectionState
import ovh.devcraft.desktop.webrtc.mesh.WebRTCMeshManager
import ovh.devcraft.webrtc.coopcursors.Ping
import ovh.devcraft.webrtc.coopcursors.Pong
import ovh.devcraft.webrtc.signaling.RelaySignalingClient
import ovh.devcraft.webrtc.signaling.SignalingRelay

fun main(): Unit = runBlocking {
    val relay = SignalingRelay()
    val peers = listOf("alice", "bob", "carol").associateWith { WebRTCMeshManager(RelaySignalingClient(relay)) }
    // Three messages are expected: alice's Ping reaches bob and carol, and bob's Pong reaches
    // alice.
    val received = MutableStateFlow(0)
    // The collectors start before anyone joins, because incomingMessages has no replay and a later
    // collector would miss messages.
    val printers = peers.map { (id, manager) ->
        launch {
            manager.incomingMessages.collect { (from, message) ->
                println(">> $id received from $from: $message")
                received.update { it + 1 }
            }
        }
    }

    // The whole run is capped at 60 s, and a stuck handshake throws TimeoutCancellationException.
    withTimeout(60_000) {
        // One after the other: each newcomer gets an offer from every peer already in the room.
        for ((id, manager) in peers) {
            manager.connect("example-room", id)
            manager.managerState.first { it == MeshState.CONNECTED }
        }
        for (manager in peers.values) {
            // Each of the three peers waits until both of its two others are CONNECTED.
            manager.peerStates.first { states -> states.size == 2 && states.values.all { it == PeerConnectionState.CONNECTED } }
            manager.peerConnections.value.values.forEach { it.waitForDataChannelReady() }
        }
        println(">> mesh formed")

        peers.getValue("alice").broadcastMessage(Ping())
        peers.getValue("bob").peerConnections.value.getValue("alice").sendDataMessage(Pong())
        // The count is 3: two Pings from alice's broadcast and one Pong from bob.
        received.first { it == 3 }

        peers.getValue("carol").disconnect()
        for (id in listOf("alice", "bob")) {
            val manager = peers.getValue(id)
            manager.peerStates.first { "carol" !in it }
            println(">> $id's peers after carol left: ${manager.peerStates.value}")
        }
        peers.getValue("alice").disconnect()
        peers.getValue("bob").disconnect()
    }
    printers.forEach { it.cancel() }
    println(">> all left")
    // The managers keep their factories, whose native threads would hold the JVM open.
    exitProcess(0)
}
