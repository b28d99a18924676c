/*
 * Enumerates eight fixed screen identifiers as the constants of one enum.
 */
package net.telmevik.client.ui

enum class Screen { SPLASH, ACTIVATION, HOME, SERVERS, SETTINGS, SPLIT_TUNNEL, LICENSES, DIAGNOSTICS }
