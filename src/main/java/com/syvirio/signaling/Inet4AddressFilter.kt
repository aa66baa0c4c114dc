/*
 * Type check that accepts only IPv4 addresses and rejects null or any other value.
 */
package com.syvirio.signaling

import java.net.Inet4Address

internal object Inet4AddressFilter : (Any?) -> Boolean {
    override fun invoke(address: Any?): Boolean = address is Inet4Address
}
