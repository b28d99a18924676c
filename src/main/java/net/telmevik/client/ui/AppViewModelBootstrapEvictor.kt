package net.telmevik.client.ui

/**
 * Coroutine body run during bootstrap: evicts the API client's connections.
 */
internal class AppViewModelBootstrapEvictor(
    private val model: AppViewModel,
) {
    /**
     * Runs synchronously; it only asks the API client to evict connections.
     */
    fun run() {
        model.app.api.evictConnections()
    }
}
