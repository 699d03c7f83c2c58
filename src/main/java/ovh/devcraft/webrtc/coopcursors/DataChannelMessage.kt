package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.Serializable

/**
 * Messages carried over a peer's data channel as JSON, tagged with their type.
 */
@Serializable
sealed class DataChannelMessage

/** Stamped with [receiveTime] (epoch ms) by the receiving connection. */
@Serializable
data class Ping(val receiveTime: Long? = null) : DataChannelMessage()

/** Stamped with [senderSendAt] (epoch ms) by the sending connection. */
@Serializable
data class Pong(val senderSendAt: Long? = null) : DataChannelMessage()
