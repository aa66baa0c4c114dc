package com.syvirio.signaling

/**
 * DNS-SD service type in _name._protocol form, with the trailing dot kept.
 */
private const val SERVICE_TYPE = "_syvirio._tcp."

private const val TAG = "ServerDiscovery"
