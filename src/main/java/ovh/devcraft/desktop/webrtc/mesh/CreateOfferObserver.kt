/*
 * Turns the native createOffer callbacks into a coroutine result: the waiting continuation resumes
 * with the offer description, or with an IOException when creation fails or reports success
 * without a description.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription

import java.io.IOException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import ovh.devcraft.desktop.log.Log

internal class CreateOfferObserver(
    private val continuation: Continuation<RTCSessionDescription>,
    private val owner: ManagedPeerConnection
) : CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription?) {
        if (description != null) {
            continuation.resume(description)
        } else {
            Log.e("${owner.logTag}: createOffer onSuccess but description is null")
            continuation.resumeWithException(IOException("createOffer onSuccess returned null description"))
        }
    }

    /**
     * The error text may be null; it is interpolated as-is into both the log line and the
     * exception message.
     */
    override fun onFailure(error: String?) {
        Log.e("${owner.logTag}: Failed to create offer: $error")
        continuation.resumeWithException(IOException("Failed to create offer: $error"))
    }
}
