package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioLayer

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage
import ovh.devcraft.webrtc.signaling.RoomMessage

/**
 * Joins the peers of one room into a WebRTC mesh: one [ManagedPeerConnection], with its data
 * channel, to each other peer, negotiated through the caller's [SignalingClientInterface].
 *
 * @param signalingInterface The room signalling client, handed in by the caller.
 * @param rtcConfig Configuration for every peer connection of the mesh.
 */
class WebRTCMeshManager(
    internal val signalingInterface: SignalingClientInterface,
    internal val rtcConfig: RTCConfiguration = RTCConfiguration(),
) {
    companion object {
        /** Turns on the verbose signalling logs of every manager. */
        val VERBOSE = MutableStateFlow(false)
    }

    /** A failing coroutine lands on [errorFlow] and sets [MeshState.ERROR]; the others go on. */
    internal val scope = CoroutineScope(SupervisorJob() + WebRTCMeshManagerExceptionHandler(CoroutineExceptionHandler, this))

    internal val _managerState = MutableStateFlow(MeshState.DISCONNECTED)
    val managerState: StateFlow<MeshState> = _managerState.asStateFlow()

    /**
     * Emits do not suspend until 16 errors wait on a slow collector. With no collector at all, an
     * error is dropped.
     */
    internal val _errorFlow = MutableSharedFlow<Throwable>(extraBufferCapacity = 16)
    val errorFlow: SharedFlow<Throwable> = _errorFlow.asSharedFlow()

    internal val _peerConnections = MutableStateFlow<Map<String, ManagedPeerConnection>>(emptyMap())
    val peerConnections: StateFlow<Map<String, ManagedPeerConnection>> = _peerConnections.asStateFlow()

    /**
     * transformLatest restarts on every map change, so removed connections stop being followed.
     * The Eagerly setting keeps the flow current before anyone collects it.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val peerStates: StateFlow<Map<String, PeerConnectionState>> = _peerConnections
        .transformLatest { emitPeerConnectionStates(it) }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Messages from every peer's data channel, with the sender's id. */
    private val _incomingMessages = MutableSharedFlow<Pair<String, DataChannelMessage>>(extraBufferCapacity = 64)
    /**
     * There is no replay, so a collector sees only messages emitted after it subscribes.
     */
    val incomingMessages: SharedFlow<Pair<String, DataChannelMessage>> = _incomingMessages.asSharedFlow()

    /** Created on the first [connect] and kept for the manager's life: connections close later on their own threads. */
    internal var peerConnectionFactory: PeerConnectionFactory? = null

    /**
     * connect must run before addPeer or disconnect. Reading these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var roomUuid: String
    private lateinit var localPeerId: String
    private var signalingJob: Job? = null

    /**
     * Joins [roomUuid] as [localPeerId]: the peers already there answer the announcement with
     * offers, which the signalling collector turns into connections.
     */
    fun connect(roomUuid: String, localPeerId: String) {
        // This is CONNECTING until the signalling client reports its first connection, which sets
        // CONNECTED.
        _managerState.value = MeshState.CONNECTING
        this.roomUuid = roomUuid
        this.localPeerId = localPeerId
        // The dummy audio layer keeps the factory off the platform's sound devices: the mesh carries data only.
        if (peerConnectionFactory == null) peerConnectionFactory = PeerConnectionFactory(AudioDeviceModule(AudioLayer.kDummyAudio))
        signalingJob = scope.launch {
            // Subscribed before the announcement, so no answer to it is missed.
            launch(start = CoroutineStart.UNDISPATCHED) {
                signalingInterface.messagesReceived.collect(WebRTCMeshManagerSignalingCollector(roomUuid, localPeerId, scope, this@WebRTCMeshManager))
            }
            signalingInterface.connectAndManageReconnections(roomUuid, localPeerId) {
                signalingInterface.sendMessage(RoomMessage.NewPeer(roomUuid, localPeerId))
                _managerState.value = MeshState.CONNECTED
            }
        }
    }

    /** Opens a connection to a peer that announced itself, and sends it our offer. */
    internal fun addPeer(remotePeerId: String) {
        // A repeated announcement is ignored, so there is never more than one connection per peer.
        if (_peerConnections.value.containsKey(remotePeerId)) return
        // The factory exists only after connect, so the !! throws if this runs earlier.
        val connection = ManagedPeerConnection(
            localPeerId, remotePeerId, signalingInterface, rtcConfig, peerConnectionFactory!!, scope, roomUuid
        )
        // The connection is put in the map before its watcher starts, so a FAILED or CLOSED seen
        // at once still finds the entry to remove.
        _peerConnections.update { it + (remotePeerId to connection) }
        observePeerConnection(connection)
        // In the connection's scope, so that an offer not yet started is dropped once the peer is removed.
        connection.scope.launch { connection.initiateOffer() }
    }

    /** Forwards the connection's messages and removes its peer once the connection fails or closes. */
    internal fun observePeerConnection(connection: ManagedPeerConnection) {
        connection.scope.launch {
            connection.incomingDataMessages.collect { _incomingMessages.emit(connection.remotePeerId to it) }
        }
        scope.launch {
            // Only the first FAILED or CLOSED counts, and first then ends this watcher.
            val state = connection.peerConnectionState.first { it == RTCPeerConnectionState.FAILED || it == RTCPeerConnectionState.CLOSED }
            removePeer(connection.remotePeerId, "Peer connection $state")
        }
    }

    internal fun removePeer(peerId: String, reason: String) {
        // getAndUpdate is atomic, so of concurrent removals (PeerLeft, the failure watcher,
        // disconnect) only one gets the connection and disposes it. An unknown id returns here.
        val connection = _peerConnections.getAndUpdate { it - peerId }[peerId] ?: return
        Log.i("WebRTCMeshManager: Removing peer $peerId: $reason")
        disposePeerConnection(connection)
    }

    /** Sends [message] to every peer whose data channel is open. */
    suspend fun broadcastMessage(message: DataChannelMessage) {
        // This works on a snapshot of the map. A null channel state, or any state other than OPEN,
        // skips that peer silently.
        _peerConnections.value.values
            .filter { connection -> connection.dataChannelState.value?.let { isDataChannelOpen(it) } == true }
            .forEach { it.sendDataMessage(message) }
    }

    /** Leaves the room: tells the other peers, closes every connection and the signalling client. */
    suspend fun disconnect() {
        _managerState.value = MeshState.DISCONNECTING
        // PeerLeft goes out first so the others drop this peer at once instead of waiting for its
        // connection to fail.
        signalingInterface.sendMessage(RoomMessage.PeerLeft(roomUuid, localPeerId))
        // keys is read once, before any removal, so removing entries while looping is fine.
        _peerConnections.value.keys.forEach { removePeer(it, "Disconnecting") }
        // Joining waits for the collector to end, so no late signalling message adds a peer after
        // the map was emptied.
        signalingJob?.cancelAndJoin()
        signalingInterface.disconnectClient()
        _managerState.value = MeshState.DISCONNECTED
    }
}
