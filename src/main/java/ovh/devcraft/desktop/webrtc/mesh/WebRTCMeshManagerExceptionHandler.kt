/*
 * Reports uncaught coroutine failures in the mesh manager's scope: each exception is logged,
 * printed, pushed to the manager's error flow and switches the manager state to ERROR.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import ovh.devcraft.desktop.log.Log

/**
 * Local CoroutineExceptionHandler implementation.
 *
 * This handles exceptions globally within the manager's scope.
 */
internal class WebRTCMeshManagerExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val manager: WebRTCMeshManager,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("WebRTCMeshManager: Coroutine Exception: ${exception.message}", exception)
        exception.printStackTrace()
        // tryEmit does not suspend, which this non-suspending callback needs.
        manager._errorFlow.tryEmit(exception)
        manager._managerState.value = MeshState.ERROR
    }
}
