package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCDataChannelState

/**
 * Checks if the DataChannel is in the OPEN state.
 */
internal fun isDataChannelOpen(state: RTCDataChannelState): Boolean {
    // Any state other than OPEN, including CONNECTING, counts as not open.
    return state == RTCDataChannelState.OPEN
}
