// Stand-in for the remote session service, which can't be had here: a small in-memory session server
// on loopback that answers the client's requests, for the tests and the example.
package stubs

import com.intellij.cwm.remote.client.requests.Endpoint
import com.jetbrains.codeWithMe.model.ConnectData
import com.jetbrains.codeWithMe.model.ConnectRetryData
import com.jetbrains.codeWithMe.model.DisconnectData
import com.jetbrains.codeWithMe.model.DisconnectWithSubjectData
import com.jetbrains.codeWithMe.model.Moniker
import com.jetbrains.codeWithMe.model.PayloadData
import com.jetbrains.codeWithMe.model.PayloadResult
import com.jetbrains.codeWithMe.model.RefreshData
import com.jetbrains.codeWithMe.model.RequestResult
import com.jetbrains.codeWithMe.model.RpcRequest
import com.jetbrains.codeWithMe.model.Serializers
import com.jetbrains.codeWithMe.model.TokenResult
import com.jetbrains.codeWithMe.model.Transport
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID

class SessionServer(port: Int, sessionKeys: Map<String, String>, sessionTokens: Set<String>, oneTimeTokens: Set<String>) {
  class Client(val transport: Transport, val clientMoniker: Moniker?, val userSubject: Moniker?)

  class Session(val key: String) {
    val clients = LinkedHashMap<String, Client>()
    val disconnects = ArrayList<DisconnectWithSubjectData>()
    val payloads = ArrayList<String>()
    var lastRefresh: Instant? = null
  }

  private class Failure(val code: Int, message: String) : Exception(message)

  val sessions = sessionKeys.mapValues { Session(it.value) }
  private val sessionTokens = sessionTokens.toMutableSet()
  private val oneTimeTokens = oneTimeTokens.toMutableSet()
  val bareConnections = ArrayList<ConnectRetryData>()
  val bareDisconnects = ArrayList<DisconnectData>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val port get() = server.address.port

  init {
    handle<ConnectData>(Endpoint.CONNECT) { data, token ->
      session(data.sessionId, data.sessionKey, token).clients[data.connectionClientId] =
        Client(data.transport, data.clientMoniker, data.userSubject)
    }
    handle<ConnectRetryData>(Endpoint.CONNECT_RETRY) { data, _ -> bareConnections += data }
    handle<DisconnectWithSubjectData>(Endpoint.DISCONNECT_WITH_SUBJECT) { data, token ->
      val session = session(data.sessionId, data.sessionKey, token)
      session.clients.remove(data.connectionClientId)
      session.disconnects += data
    }
    handle<DisconnectData>(Endpoint.DISCONNECT) { data, _ -> bareDisconnects += data }
    handle<RpcRequest>(Endpoint.SEND) { request, _ ->
      val session = session(request.sessionId)
      when (request.method) {
        "participants" -> RequestResult(session.clients.keys.toList())
        "payloads" -> RequestResult(session.payloads.toList())
        else -> throw Failure(400, "unknown method ${request.method}")
      }
    }
    handle<PayloadData>(Endpoint.SEND_PAYLOAD) { request, _ ->
      val payloads = session(request.sessionId).payloads
      payloads += request.payload
      PayloadResult(payloads.size - 1)
    }
    handle<RefreshData>(Endpoint.REFRESH) { data, token ->
      session(data.sessionId, data.sessionKey, token).lastRefresh = Instant.now()
    }
    handle<String>(Endpoint.EXCHANGE_TOKEN) { oneTimeToken, _ ->
      if (!this.oneTimeTokens.remove(oneTimeToken)) throw Failure(403, "one-time token unknown or used")
      TokenResult(UUID.randomUUID().toString()).also { this.sessionTokens += it.sessionToken }
    }
    server.start()
  }

  fun stop() = server.stop(0)

  private fun session(id: String) = sessions[id] ?: throw Failure(404, "unknown session $id")

  private fun session(id: String, key: String, token: String?): Session {
    val session = session(id)
    if (session.key != key) throw Failure(403, "wrong session key")
    if (token != null && token !in sessionTokens) throw Failure(401, "unknown session token")
    return session
  }

  // Answers the handler's result as JSON, Unit as no body, a Failure as its status and text
  private inline fun <reified T> handle(endpoint: Endpoint, crossinline handler: (T, String?) -> Any) {
    server.createContext(endpoint.path()) { exchange ->
      val (code, body) = try {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val result = handler(Serializers.get().readValue(exchange.requestBody, T::class.java), token)
        if (result is Unit) 204 to "" else 200 to Serializers.get().writeValueAsString(result)
      } catch (e: Failure) {
        e.code to e.message!!
      }
      val bytes = body.toByteArray()
      exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
  }
}

// Arguments: port, session id, session key, session token, one-time token
fun main(args: Array<String>) {
  val server = SessionServer(args[0].toInt(), mapOf(args[1] to args[2]), setOf(args[3]), setOf(args[4]))
  println("stand-in session server on port ${server.port}")
}
