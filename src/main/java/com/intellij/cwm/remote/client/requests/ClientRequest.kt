/*
 * Describes each server call as data: Endpoint gives each kind of call its path, and each
 * ClientRequest subclass ties one endpoint to one model type. A request yields everything
 * AbstractRpcClient.send takes: the URL, method, JSON body, headers and timeout. Every request
 * uses the same POST method, JSON content type and 10-second timeout.
 */
package com.intellij.cwm.remote.client.requests

import com.jetbrains.codeWithMe.model.ConnectData
import com.jetbrains.codeWithMe.model.ConnectRetryData
import com.jetbrains.codeWithMe.model.DisconnectData
import com.jetbrains.codeWithMe.model.DisconnectWithSubjectData
import com.jetbrains.codeWithMe.model.PayloadData
import com.jetbrains.codeWithMe.model.RefreshData
import com.jetbrains.codeWithMe.model.RpcRequest
import com.jetbrains.codeWithMe.model.Serializers
import java.net.URI

/**
 * The data for paths under /session carries the session id and key; /connect and /disconnect carry
 * only the transport, client id and, for disconnect, time and reason.
 */
enum class Endpoint(private val path: String) {
  CONNECT("/session/connect"),
  CONNECT_RETRY("/connect"),
  DISCONNECT_WITH_SUBJECT("/session/disconnect"),
  DISCONNECT("/disconnect"),
  SEND("/send"),
  SEND_PAYLOAD("/payload"),
  REFRESH("/session/refresh"),
  EXCHANGE_TOKEN("/token/exchange");

  fun path() = path
}

// One call to the server: its endpoint resolved against the server URI, with its data as the JSON body
abstract class ClientRequest(private val serverUri: URI, private val endpoint: Endpoint, private val data: Any) {
  fun endpoint() = endpoint
  fun url(): URI = serverUri.resolve(endpoint.path())
  fun method() = "POST"
  /**
   * The body is serialized on each call; a String datum, such as a one-time token, becomes a
   * quoted JSON string.
   */
  fun body(): String = Serializers.get().writeValueAsString(data)
  fun headers() = mapOf("Content-Type" to "application/json")
  /**
   * The same millisecond value serves as both the connect timeout and the read timeout in send.
   */
  fun timeout() = 10_000
}

class ConnectRequest(serverUri: URI, data: ConnectData) : ClientRequest(serverUri, Endpoint.CONNECT, data)

class ConnectRetryRequest(serverUri: URI, data: ConnectRetryData) : ClientRequest(serverUri, Endpoint.CONNECT_RETRY, data)

class DisconnectWithSubjectRequest(serverUri: URI, data: DisconnectWithSubjectData) :
  ClientRequest(serverUri, Endpoint.DISCONNECT_WITH_SUBJECT, data)

class DisconnectRequest(serverUri: URI, data: DisconnectData) : ClientRequest(serverUri, Endpoint.DISCONNECT, data)

class SendRequest(serverUri: URI, request: RpcRequest) : ClientRequest(serverUri, Endpoint.SEND, request)

class SendPayloadRequest(serverUri: URI, request: PayloadData) : ClientRequest(serverUri, Endpoint.SEND_PAYLOAD, request)

class RefreshRequest(serverUri: URI, data: RefreshData) : ClientRequest(serverUri, Endpoint.REFRESH, data)

class ExchangeTokenRequest(serverUri: URI, oneTimeToken: String) :
  ClientRequest(serverUri, Endpoint.EXCHANGE_TOKEN, oneTimeToken)
