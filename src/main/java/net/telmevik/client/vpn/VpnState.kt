/*
 * Lists the tunnel lifecycle states that VpnStatus reports; DISCONNECTED is its default.
 */
package net.telmevik.client.vpn

enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
