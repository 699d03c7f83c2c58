package ovh.devcraft.webrtc.signaling

/**
 * Messages relayed by the room signalling server between the peers of one room.
 */
sealed class RoomMessage {
    /**
     * Receivers ignore messages whose room is not theirs, as the test of stray messages checks.
     */
    abstract val room: String
    abstract val from: String

    /** A message addressed by one peer to one other peer of the room. */
    sealed class TargetedRoomMessage : RoomMessage() {
        /**
         * Receivers drop a message unless to is their own id, since the test relay hands every
         * message to every client.
         */
        abstract val to: String
    }

    /** A session description; [typeSDP] is the name of an RTCSdpType constant. */
    data class RoomSDP(
        override val room: String,
        override val from: String,
        override val to: String,
        val typeSDP: String,
        val data: String,
    ) : TargetedRoomMessage()

    /**
     * This is one ICE candidate. sdpMid and sdpMLineIndex name the media section it belongs to,
     * and serverUrl may be null.
     */
    data class RoomICE(
        override val room: String,
        override val from: String,
        override val to: String,
        val candidate: String,
        val serverUrl: String?,
        val sdpMid: String,
        val sdpMLineIndex: Int,
    ) : TargetedRoomMessage()

    /** Announces a peer that joined the room. */
    data class NewPeer(override val room: String, override val from: String) : RoomMessage()

    /** Announces a peer that left the room. */
    data class PeerLeft(override val room: String, override val from: String) : RoomMessage()
}
