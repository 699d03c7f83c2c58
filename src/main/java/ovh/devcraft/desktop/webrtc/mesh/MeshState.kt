/*
 * Names the five states a mesh connection can report, including ERROR.
 */
package ovh.devcraft.desktop.webrtc.mesh

enum class MeshState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}
