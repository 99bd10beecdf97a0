package com.solrivia.mobile.js

/**
 * The transport an ad's bridge uses.
 */
internal sealed interface BridgeTransportChoice {

  /** MessagePort transport. */
  object V2 : BridgeTransportChoice

  /** Script-result transport. */
  object V1 : BridgeTransportChoice

  /** Script-result transport used because a capability needed for the port is missing; the flags tell which
   *  capabilities are present. */
  data class V1PortsUnsupported(val messagePorts: Boolean, val promiseReturn: Boolean) : BridgeTransportChoice
}
