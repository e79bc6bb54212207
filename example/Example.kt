// The library's example: a program that joins a session, talks in it and leaves it.
package example

import com.intellij.cwm.client.AnonymousSettings
import com.intellij.cwm.client.AuthenticatedSettings
import com.intellij.cwm.client.RemoteSessionClient
import com.jetbrains.codeWithMe.model.PayloadData
import com.jetbrains.codeWithMe.model.RpcRequest
import com.jetbrains.codeWithMe.model.Transport

// Arguments: server URL, session id, session key, session token, one-time token
fun main(args: Array<String>) {
  // Destructuring needs at least five arguments; with fewer, reading the missing component throws
  // ArrayIndexOutOfBoundsException.
  val (serverUrl, sessionId, sessionKey, sessionToken, oneTimeToken) = args
  val client = RemoteSessionClient(AuthenticatedSettings(serverUrl, sessionId, sessionKey, sessionToken))
  // Both joins go through one client, so they share its session id, key and token; only the
  // transport, client id and monikers differ.
  client.connect(Transport.DIRECT, "client-1", "laptop", "alice")
  client.connect(Transport.RELAY, "client-2", "desktop", "bob")
  println("participants: ${client.sendRequest(RpcRequest(sessionId, "participants")).values}")
  println("payload stored at index ${client.sendPayload(PayloadData(sessionId, "hello")).index}")
  println("payloads: ${client.sendRequest(RpcRequest(sessionId, "payloads")).values}")
  client.refreshSession()
  println("session refreshed")
  // Leaves as client-2, reporting 1500 ms of connection time and the reason closed.
  client.disconnect(Transport.RELAY, 1500, "closed", "client-2", "desktop", "bob")
  println("participants: ${client.sendRequest(RpcRequest(sessionId, "participants")).values}")
  // Token exchange uses a separate client built from AnonymousSettings without a token, which is
  // what the tests require for exchangeOneTimeToken.
  val anonymous = RemoteSessionClient(AnonymousSettings(serverUrl))
  println("new session token: ${anonymous.exchangeOneTimeToken(oneTimeToken).sessionToken}")
}
