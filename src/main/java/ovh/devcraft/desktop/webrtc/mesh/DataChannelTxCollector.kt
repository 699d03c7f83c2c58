package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage
import ovh.devcraft.webrtc.coopcursors.Pong
import java.nio.ByteBuffer

/**
 * A [FlowCollector] that sends messages to the remote peer via the specified DataChannel.
 * It serializes the [DataChannelMessage] into a JSON string and sends it as UTF-8 encoded bytes.
 *
 * @param channel The [RTCDataChannel] to send messages through.
 * @param connection The [ManagedPeerConnection] instance for logging context.
 * @param scope The [CoroutineScope] the send operation runs in.
 */
internal class DataChannelTxCollector(
    private val channel: RTCDataChannel,
    private val connection: ManagedPeerConnection, // For logging context
    private val scope: CoroutineScope,
) : FlowCollector<DataChannelMessage> {

    override suspend fun emit(message: DataChannelMessage) {
        // Messages emitted while the channel is not OPEN are logged and dropped, not queued.
        if (channel.state == RTCDataChannelState.OPEN) {
            try {
                // Set our outgoing timestamps fields
                val messageToSend = if (message is Pong) {
                    message.copy(
                        senderSendAt = System.currentTimeMillis()
                    )
                }
                else {
                    message
                }

                // Encoding against the DataChannelMessage type lets the json setup tag the
                // concrete subtype, so the receiver can decode it polymorphically.
                val jsonString = connection.json.encodeToString<DataChannelMessage>(messageToSend)
                // toByteArray with no charset uses UTF-8 in Kotlin.
                val bytes = jsonString.toByteArray()
                val buffer = ByteBuffer.wrap(bytes)

                // false marks the buffer as text rather than binary; a send failure is only logged
                // and the message is lost.
                scope.runCatching { channel.send(RTCDataChannelBuffer(buffer, false)) }.onFailure { t ->
                    Log.w("${connection.logTag}: DataChannel send failed (buffer full?). State: ${channel.state}")
                }

            } catch (e: Throwable) {
                Log.e("${connection.logTag}: Failed to serialize or send DataChannel message: ${e.message}", e)
                e.printStackTrace()
            }
        } else {
            Log.w("${connection.logTag}: Cannot send DC message, channel state is ${channel.state}")
        }
    }
}
