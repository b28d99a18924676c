package net.telmevik.client.data

/** Outcome of a token refresh: still valid, server not reached, or session refused. */
enum class RefreshResult { VALID, UNREACHABLE, REJECTED }
