/*
 * Bridges the native createAnswer callbacks to a suspended coroutine: the observer holds the
 * waiting continuation and resumes it with the answer on success, or with an IOException, logged
 * under the owner's tag, on failure.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription

import java.io.IOException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import ovh.devcraft.desktop.log.Log

internal class CreateAnswerObserver(
    private val continuation: Continuation<RTCSessionDescription>,
    private val owner: ManagedPeerConnection
) : CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription?) {
        // A success callback carrying a null description is turned into a failure, so the awaiting
        // caller never gets null.
        if (description != null) {
            continuation.resume(description)
        } else {
            Log.e("${owner.logTag}: createAnswer onSuccess but description is null")
            continuation.resumeWithException(IOException("createAnswer onSuccess returned null description"))
        }
    }

    override fun onFailure(error: String?) {
        Log.e("${owner.logTag}: Failed to create answer: $error")
        continuation.resumeWithException(IOException("Failed to create answer: $error"))
    }
}
