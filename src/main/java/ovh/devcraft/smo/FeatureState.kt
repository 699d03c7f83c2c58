package ovh.devcraft.smo

/**
 * Connection state of a feature such as the signalling client.
 */
enum class FeatureState {
    /**
     * There is no in-between state, so a connection still being set up reads as DISCONNECTED.
     */
    DISCONNECTED,
    CONNECTED
}
