package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver

import java.nio.charset.CharacterCodingException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.*
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage
import ovh.devcraft.webrtc.coopcursors.Ping
import ovh.devcraft.webrtc.signaling.RoomMessage

/**
 * Manages a single WebRTC peer connection (PeerConnection) to a remote peer,
 * including the associated DataChannel.
 *
 * This class handles signaling exchange (SDP, ICE via [SignalingClientInterface])
 * and provides methods for data transmission via the DataChannel.
 *
 * It uses an internal scope for lifecycle management and a dedicated thread for WebRTC operations.
 *
 * @param localPeerId The unique identifier of the local peer.
 * @param remotePeerId The unique identifier of the remote peer.
 * @param roomUuid The UUID of the room this connection belongs to (for signaling context).
 * @param signalingInterface Interface for sending/receiving signaling messages.
 * @param rtcConfig Configuration for the WebRTC peer connection.
 * @param peerConnectionFactory Factory for creating WebRTC objects.
 * @param parentScope The coroutine scope to derive this connection's lifecycle from.
 * @param dataChannelLabel The label for the WebRTC data channel.
 * @param dataChannelOptions Optional initialization options for the data channel.
 */
class ManagedPeerConnection(
    val localPeerId: String,
    val remotePeerId: String,
    internal val signalingInterface: SignalingClientInterface,
    private val rtcConfig: RTCConfiguration,
    private val peerConnectionFactory: PeerConnectionFactory,
    parentScope: CoroutineScope, // Use provided scope
    internal val roomUuid: String, // Room UUID for signaling messages
    internal val dataChannelLabel: String = "coopcursors-data", // Allow customization
    private val dataChannelOptions: RTCDataChannelInit? = null // Allow customization
) {

    internal val logTag = "ManagedPeerConnection($localPeerId -> $remotePeerId)"

    // --- Coroutine Management ---

    /** Internal scope for managing the lifecycle of this connection's coroutines. */
    internal val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + CoroutineName(logTag)) // Use given scope + supervisor job

    /** Single thread executor for all WebRTC operations to avoid threading issues. */
    private val webrtcExecutor = Executors.newSingleThreadExecutor()

    /** Coroutine dispatcher associated with the single WebRTC thread. */
    internal val webrtcDispatcher = webrtcExecutor.asCoroutineDispatcher()

    // --- State Flows ---

    /** Internal flow tracking the state of the PeerConnection. */
    internal val _peerConnectionState = MutableStateFlow(RTCPeerConnectionState.NEW)
    /** Publicly exposed StateFlow for the PeerConnection state. */
    val peerConnectionState: StateFlow<RTCPeerConnectionState> = _peerConnectionState.asStateFlow()

    /** Internal flow tracking the state of the DataChannel. */
    private val _dataChannelState = MutableStateFlow<RTCDataChannelState?>(null)
    /** Publicly exposed StateFlow for the DataChannel state. */
    val dataChannelState: StateFlow<RTCDataChannelState?> = _dataChannelState.asStateFlow()

    /** Flow for incoming messages received over the DataChannel, parsed as DataChannelMessage objects. */
    private val _incomingDataMessages = MutableSharedFlow<DataChannelMessage>(replay = 10, extraBufferCapacity = 20, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Publicly exposed SharedFlow for incoming DataChannel messages. */
    val incomingDataMessages: SharedFlow<DataChannelMessage> = _incomingDataMessages.asSharedFlow()

    /** Emits when the DataChannel transitions to the OPEN state, making it ready for data exchange. */
    internal val _onDataChannelOpen = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Publicly exposed SharedFlow that emits when the DataChannel opens. */
    val onDataChannelOpen: SharedFlow<Unit> = _onDataChannelOpen.asSharedFlow()

    /**
     * Flag indicating if the DataChannel open event has been signaled; set only by compareAndSet,
     * as the native observer and the WebRTC thread both check it.
     */
    internal val hasDataChannelOpened = AtomicBoolean(false)

    /** Flow for outgoing messages to be sent over the DataChannel. */
    private val outgoingDataMessages = MutableSharedFlow<DataChannelMessage>(replay = 10, extraBufferCapacity = 20, onBufferOverflow = BufferOverflow.SUSPEND) // Suspend buffer for outgoing

    // --- WebRTC Object Holders ---

    /** Nullable holder for the active DataChannel instance. */
    internal var dataChannel: RTCDataChannel? = null
    /** Nullable holder for the active PeerConnection instance. */
    internal var peerConnection: RTCPeerConnection? = null

    // --- Signaling & ICE State ---

    /** Flag to track if the remote description (offer/answer) has been successfully set on the connection. */
    private val hasSetRemoteDescription = MutableStateFlow(false)

    /** Flag to track if the local description (offer/answer) has been successfully set on the connection. */
    internal val hasSetLocalDescription = MutableStateFlow(false)

    /** Buffer for outgoing ICE candidates generated before the local description is set. */
    internal val bufferedOutgoingIceCandidates = mutableListOf<RoomMessage.RoomICE>()

    /** Buffer for incoming ICE candidates received before the remote description is set. */
    private val bufferedIncomingIceCandidates = mutableListOf<RTCIceCandidate>()

    // --- Job Holders ---

    /** Job responsible for collecting from [outgoingDataMessages] and sending over the [dataChannel]. */
    private var dataChannelTxJob: Job? = null

    /** Job polling the DataChannel state while it is CONNECTING. */
    private var dataChannelPollingJob: Job? = null

    // --- Utilities ---

    /** JSON serializer/deserializer for DataChannel messages. */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // --- Observer Instances ---

    /** Observer for lifecycle and signal events on the PeerConnection. */
    private val peerConnectionObserver = ManagedPeerConnectionObserver(this)

    /** Observer for state changes and incoming messages on the DataChannel. */
    private val dataChannelObserver = object : RTCDataChannelObserver {
        override fun onStateChange() {
            val newState = dataChannel?.state
            Log.d("$logTag: DataChannel state changed: $newState")
            newState?.let { _dataChannelState.value = it } // Update state flow
            // hasDataChannelOpened makes the open signal fire at most once, whether this observer
            // or checkAndSignalDataChannelOpen sees OPEN first.
            if (newState == RTCDataChannelState.OPEN && hasDataChannelOpened.compareAndSet(false, true)) {
                _onDataChannelOpen.tryEmit(Unit) // Signal open
            }
        }

        override fun onMessage(buffer: RTCDataChannelBuffer?) {
            buffer?.data?.let { data ->
                val receiveTimeMs = System.currentTimeMillis() // Capture time immediately
                try {
                    val jsonString = Charsets.UTF_8.decode(data).toString()
                    val message = json.decodeFromString<DataChannelMessage>(jsonString)

                    // Only Ping is copied with receiveTime set; every other message is passed on
                    // unchanged.
                    val messageToEmit = if (message is Ping) {
                        message.copy(receiveTime = receiveTimeMs)
                    } else {
                        message
                    }
                    val emitted = _incomingDataMessages.tryEmit(messageToEmit)
                    if (!emitted) { Log.w("$logTag: Failed to emit incoming DC message object (buffer full?) for $remotePeerId") }

                } catch (e: CharacterCodingException) { Log.e("$logTag: Failed to decode DataChannel message bytes: ${e.message}", e)
                } catch (e: SerializationException) { Log.e("$logTag: Failed to deserialize DataChannel message JSON: ${e.message}", e)
                } catch (e: Throwable) { Log.e("$logTag: Error processing DataChannel message: ${e.message}", e); e.printStackTrace() }
            }
        }

        override fun onBufferedAmountChange(previousAmount: Long) {}
    }

    init {
        // Creation is asynchronous; until this finishes, peerConnection is null and the handlers
        // that guard with peerConnection?.let quietly drop messages, including ICE candidates.
        scope.launch(webrtcDispatcher) {
            Log.i("$logTag: Initializing...")
            peerConnection = createPeerConnectionInternal()
            Log.i("$logTag: PeerConnection created.")
        }
    }

    private fun createPeerConnectionInternal(): RTCPeerConnection? {
        return try {
            peerConnectionFactory.createPeerConnection(rtcConfig, peerConnectionObserver)
        } catch (e: Throwable) {
            Log.e("$logTag: Failed to create PeerConnection: ${e.message}", e)
            e.printStackTrace()
            // A failed creation is reported only through this state; peerConnection stays null.
            _peerConnectionState.value = RTCPeerConnectionState.FAILED
            null
        }
    }

    suspend fun handleSignalingMessage(message: RoomMessage) {
        // Messages not sent from remotePeerId to localPeerId are ignored without logging, so one
        // shared signaling stream can be fanned out to every connection.
        if (message is RoomMessage.TargetedRoomMessage && message.to == localPeerId && message.from == remotePeerId) {
            when (message) {
                is RoomMessage.RoomSDP -> handleSdpMessage(message)
                is RoomMessage.RoomICE -> handleIceCandidateMessage(message)
                else -> Log.w("$logTag: Received unhandled targeted RoomMessage type: $message")
            }
        }
    }

    suspend fun initiateOffer() = withContext(webrtcDispatcher) {
        initiateOfferBlock()
    }
    suspend fun sendDataMessage(message: DataChannelMessage) {
        outgoingDataMessages.emit(message)
    }

    suspend fun waitForDataChannelReady() {
        Log.i("$logTag: Waiting for DataChannel to be OPEN...")
        dataChannelState.first { it == RTCDataChannelState.OPEN }
        Log.i("$logTag: DataChannel is OPEN.")
    }

    fun dispose() {
        Log.i("$logTag: Disposing...")
        // Cancelling first stops the TX, polling and init coroutines before the WebRTC objects
        // below are closed; any later launch on this scope needs NonCancellable to run at all.
        scope.cancel("Disposed")

        // The scope is already cancelled, so the cleanup must not inherit its job
        scope.launch(webrtcDispatcher + NonCancellable) {
            try {
                dataChannel?.unregisterObserver()
                dataChannelPollingJob?.cancel("Disposing connection") // Cancel polling job
                dataChannel?.close()
                peerConnection?.close()
                Log.i("$logTag: Resources closed.")
            } catch (e: Throwable) {
                Log.e("$logTag: Error during dispose: ${e.message}", e)
            } finally {
                // Shutdown sits in finally so the single WebRTC thread is released even when
                // closing a channel or connection throws; after this, nothing more can be
                // dispatched to webrtcDispatcher.
                webrtcExecutor.shutdown()
                Log.i("$logTag: Executor shut down.")
            }
        }
        // These lists are cleared on the calling thread, not the WebRTC thread, so this can
        // overlap with a handler still running there.
        bufferedOutgoingIceCandidates.clear()
        bufferedIncomingIceCandidates.clear()
    }

    private suspend fun handleSdpMessage(sdpMessage: RoomMessage.RoomSDP) = withContext(webrtcDispatcher) {
        handleSdpMessageBlock(sdpMessage)
    }

    private suspend fun handleIceCandidateMessage(iceMessage: RoomMessage.RoomICE) {
        withContext(webrtcDispatcher) {
            peerConnection?.let { pc ->
                val candidate = RTCIceCandidate(iceMessage.sdpMid, iceMessage.sdpMLineIndex, iceMessage.candidate)
                // Candidates that arrive before the remote description are held back;
                // processBufferedIncomingIceCandidates replays them once it is set.
                if (hasSetRemoteDescription.value) {
                    addIceCandidateInternal(pc, candidate)
                } else {
                    bufferedIncomingIceCandidates.add(candidate)
                }
            }
        }
    }

    internal fun createDataChannelInternal(pc: RTCPeerConnection) {
        // This guard makes the call idempotent, so a second call never replaces the channel or
        // restarts its TX job.
        if (dataChannel != null) return
        Log.i("$logTag: Creating DataChannel '$dataChannelLabel'")
        // When no options are given, the default channel is ordered, which keeps message order
        // intact.
        val init = dataChannelOptions ?: RTCDataChannelInit().apply { ordered = true }
        val channel = pc.createDataChannel(dataChannelLabel, init)
        dataChannel = channel
        setupDataChannelObserverAndTx(channel)
        // The channel may already be OPEN or CONNECTING before the observer's first callback, so
        // the state is checked here as well.
        checkAndSignalDataChannelOpen(channel)
    }

    internal fun setupDataChannelObserverAndTx(channel: RTCDataChannel?) {
        if (channel == null) return
        Log.i("$logTag: Registering DataChannel observer for '${channel.label}'")
        channel.registerObserver(dataChannelObserver) // Observer handles state changes and incoming messages
        startDataChannelTxJob(channel)
    }

    private fun startDataChannelTxJob(channel: RTCDataChannel) {
        // Any earlier TX job is cancelled first, so only one collector ever sends from
        // outgoingDataMessages.
        dataChannelTxJob?.cancel()
        dataChannelTxJob = scope.launch(webrtcDispatcher + CoroutineName("$logTag-TxJob")) {
            println("$logTag: Starting DataChannel TX job for '${channel.label}'")
            outgoingDataMessages.collect(DataChannelTxCollector(channel, this@ManagedPeerConnection,this))
        }
        println("$logTag: DataChannel TX job started.")
    }

    /**
     * These wrappers resume exactly once through their observers; if the observer never calls
     * back, the caller stays suspended and the suspension cannot be cancelled.
     */
    internal suspend fun createOfferInternal(pc: RTCPeerConnection): RTCSessionDescription? = suspendCoroutine { continuation ->
        pc.createOffer(RTCOfferOptions(), CreateOfferObserver(continuation, this))
    }

    internal suspend fun createAnswerInternal(pc: RTCPeerConnection): RTCSessionDescription? = suspendCoroutine { continuation ->
        pc.createAnswer(RTCAnswerOptions(), CreateAnswerObserver(continuation, this))
    }

    internal suspend fun setLocalDescriptionInternal(pc: RTCPeerConnection, description: RTCSessionDescription): Boolean = suspendCoroutine { continuation ->
        pc.setLocalDescription(description, object : SetSessionDescriptionObserver {
            override fun onSuccess() {
                Log.i("$logTag: setLocalDescription success.")
                // The flag is set before resuming, so code that runs after the suspension returns
                // already sees it as true.
                hasSetLocalDescription.value = true
                continuation.resume(true)
            }
            override fun onFailure(error: String?) {
                Log.e("$logTag: Failed to set local description: $error")
                continuation.resume(false)
            }
        })
    }

    internal suspend fun setRemoteDescriptionInternal(pc: RTCPeerConnection, description: RTCSessionDescription): Boolean = suspendCoroutine { continuation ->
        pc.setRemoteDescription(description, object : SetSessionDescriptionObserver {
            override fun onSuccess() {
                Log.i("$logTag: setRemoteDescription success.")
                hasSetRemoteDescription.value = true
                continuation.resume(true)
            }
            override fun onFailure(error: String?) {
                Log.e("$logTag: Failed to set remote description: $error")
                continuation.resume(false)
            }
        })
    }

    internal suspend fun addIceCandidateInternal(pc: RTCPeerConnection, candidate: RTCIceCandidate) {
        try {
            withContext(webrtcDispatcher) {
                addIceCandidateBlock(pc, candidate)
            }
        } catch (e: Throwable) {
            Log.e("$logTag: Error adding ICE candidate: ${candidate.sdpMid}/${candidate.sdpMLineIndex} - ${e.message}", e)
        }
    }

    internal suspend fun processBufferedIncomingIceCandidates(pc: RTCPeerConnection) {
        if (bufferedIncomingIceCandidates.isNotEmpty()) {
            Log.d("$logTag: Processing ${bufferedIncomingIceCandidates.size} buffered incoming ICE candidates...")
            // The buffer is copied and cleared before the candidates are added, so candidates
            // buffered during the replay are not lost or added twice.
            val candidatesToAdd = bufferedIncomingIceCandidates.toList()
            bufferedIncomingIceCandidates.clear()
            withContext(webrtcDispatcher) {
                processBufferedIceBlock(candidatesToAdd, pc)
            }
        }
    }

    internal suspend fun emitBufferedOutgoingIceCandidates() {
        if (bufferedOutgoingIceCandidates.isNotEmpty()) {
            Log.d("$logTag: Emitting ${bufferedOutgoingIceCandidates.size} buffered outgoing ICE candidates...")
            // The buffer is snapshotted before sending; if sendMessage throws partway through, the
            // remaining candidates are not put back.
            val candidatesToSend = bufferedOutgoingIceCandidates.toList()
            bufferedOutgoingIceCandidates.clear()
            candidatesToSend.forEach { signalingInterface.sendMessage(it) }
        }
    }

    internal fun checkAndSignalDataChannelOpen(channel: RTCDataChannel?) {
        if (channel == null) return

        val currentState = channel.state
        // A channel already OPEN when its observer was registered gets no state change callback.
        _dataChannelState.value = currentState
        if (currentState == RTCDataChannelState.OPEN) {
            dataChannelPollingJob?.cancel("State became OPEN") // Stop polling if it opened
            if (hasDataChannelOpened.compareAndSet(false, true)) {
                Log.i("$logTag: DataChannel OPEN detected (State: OPEN). Emitting open signal.")
                _onDataChannelOpen.tryEmit(Unit) // Emit the signal
            }
        } else if (currentState == RTCDataChannelState.CONNECTING) {
            // At most one polling job runs at a time, and none starts once the open signal has
            // already fired.
            if (!hasDataChannelOpened.get() && dataChannelPollingJob?.isActive != true) {
                Log.i("$logTag: DataChannel state is CONNECTING. Starting polling check...")
                dataChannelPollingJob = scope.launch(webrtcDispatcher + CoroutineName("$logTag-DCPoll")) {
                    try {
                        // Polling gives up after 10000 ms and only logs a warning; the channel is
                        // not closed and no failure state is set.
                        withTimeoutOrNull(10000) { // Give up after 10 seconds
                            pollDataChannelOpen(this@ManagedPeerConnection, channel)
                        } ?: run {
                            if (!hasDataChannelOpened.get()) {
                                Log.w("$logTag: DataChannel polling timed out after 10s, state is still ${channel.state}.")
                            }
                        }
                    } finally {
                        // The reference is cleared on every exit path so a later CONNECTING check
                        // can start a fresh poll.
                        dataChannelPollingJob = null
                    }
                }
            }
        }
        else {
            // CLOSING, CLOSED or a null state stops polling, because such a channel will not reach
            // OPEN.
            dataChannelPollingJob?.cancel("State is $currentState")
        }
    }
}
