/*
 * Declares what a remote session client offers: joining and leaving a session over a transport,
 * sending an RPC request or a payload, refreshing the session, and trading a one-time token for a
 * session token.
 */
package com.intellij.cwm.client

import com.jetbrains.codeWithMe.model.PayloadData
import com.jetbrains.codeWithMe.model.PayloadResult
import com.jetbrains.codeWithMe.model.RequestResult
import com.jetbrains.codeWithMe.model.RpcRequest
import com.jetbrains.codeWithMe.model.TokenResult
import com.jetbrains.codeWithMe.model.Transport
import java.net.URI

interface ClientApi {
  fun getServerUri(): URI

  fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?)

  fun disconnect(
    transport: Transport, connectionTimeMs: Long, disconnectReason: String,
    connectionClientId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?
  )

  fun sendRequest(request: RpcRequest): RequestResult

  fun sendPayload(request: PayloadData): PayloadResult

  fun refreshSession()

  /**
   * The tests expect this only on anonymous settings that hold no session token.
   */
  fun exchangeOneTimeToken(oneTimeToken: String): TokenResult
}
