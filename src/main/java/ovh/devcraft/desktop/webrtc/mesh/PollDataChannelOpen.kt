/*
 * Waits for a data channel to reach OPEN by checking its state every 10 ms, then fires the owner's
 * open signal once.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import ovh.devcraft.desktop.log.Log

internal suspend fun CoroutineScope.pollDataChannelOpen(
    owner: ManagedPeerConnection,
    channel: RTCDataChannel
) {
    // The loop ends when the scope is cancelled or when the shared flag is already set, for
    // example by another path that saw the channel open first.
    while (isActive && !owner.hasDataChannelOpened.get()) {
        if (channel.state != RTCDataChannelState.OPEN) {
            delay(10)
        } else {
            // Check again before emitting
            if (owner.hasDataChannelOpened.compareAndSet(false, true)) {
                Log.i("${owner.logTag}: DataChannel OPEN detected during polling. Emitting open signal.")
                owner._onDataChannelOpen.tryEmit(Unit) // Emit the signal
            }
            break // Exit polling loop once flag is set
        }
    }
}
