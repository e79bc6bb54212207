/*
 * Tests RemoteSessionClient against an in-process SessionServer on loopback. The server holds
 * session s1 with key key1, session token token1 and one-time token once1. Each test drives the
 * client, then checks the server's recorded state or the exception thrown.
 */
package com.intellij.cwm.client

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.Moniker
import com.jetbrains.codeWithMe.model.PayloadData
import com.jetbrains.codeWithMe.model.RpcRequest
import com.jetbrains.codeWithMe.model.Transport
import stubs.SessionServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RemoteSessionClientTest {
  /**
   * Port 0 makes the system choose a free port, which url then reads back.
   */
  private val server = SessionServer(0, mapOf("s1" to "key1"), setOf("token1"), setOf("once1"))
  private val url = "http://127.0.0.1:${server.port}"
  private val session = server.sessions.getValue("s1")

  /**
   * The defaults give a valid key and token. Tests pass the key wrong to provoke a 403, or a null
   * token to build settings without one.
   */
  private fun client(key: String = "key1", token: String? = "token1") =
    RemoteSessionClient(AuthenticatedSettings(url, "s1", key, token))

  @AfterTest
  fun stop() = server.stop()

  @Test
  fun `connect records the client, its moniker only with a session token`() {
    client().connect(Transport.DIRECT, "c1", "laptop", "alice")
    client(token = null).connect(Transport.RELAY, "c2", "desktop", "bob")
    // clients is a LinkedHashMap, so its values come in join order: c1, then c2.
    val (first, second) = session.clients.values.toList()
    assertEquals(listOf(Transport.DIRECT, Transport.RELAY), listOf(first.transport, second.transport))
    assertEquals(Moniker("laptop"), first.clientMoniker)
    // The second client had no session token, so its client moniker is expected to be dropped
    // while its user subject bob still arrives.
    assertNull(second.clientMoniker)
    assertEquals(Moniker("bob"), second.userSubject)
  }

  @Test
  fun `disconnect removes the client and records its time and reason`() {
    client().connect(Transport.DIRECT, "c1", "laptop", "alice")
    client().disconnect(Transport.DIRECT, 1500, "closed", "c1", "laptop", "alice")
    assertTrue(session.clients.isEmpty())
    val disconnect = session.disconnects.single()
    assertEquals(1500L to "closed", disconnect.connectionTimeMs to disconnect.disconnectReason)
  }

  @Test
  fun `connect and disconnect fall back to their bare requests when the session refuses them`() {
    // A wrong key makes the server answer 403 on the session paths. The client is expected to
    // retry on the bare paths, which record the data without touching s1.
    client(key = "wrong").connect(Transport.RELAY, "c1", null, null)
    client(key = "wrong").disconnect(Transport.RELAY, 20, "lost", "c1", null, null)
    assertTrue(session.clients.isEmpty())
    assertEquals("c1", server.bareConnections.single().connectionClientId)
    assertEquals("lost", server.bareDisconnects.single().disconnectReason)
  }

  @Test
  fun `sendRequest answers the session's participants`() {
    client().connect(Transport.DIRECT, "c1", null, null)
    assertEquals(listOf("c1"), client().sendRequest(RpcRequest("s1", "participants")).values)
  }

  @Test
  fun `sendPayload stores the payload and answers its index`() {
    // The server answers the list size minus one after appending: a gives 0, b gives 1.
    assertEquals(0, client().sendPayload(PayloadData("s1", "a")).index)
    assertEquals(1, client().sendPayload(PayloadData("s1", "b")).index)
    assertEquals(listOf("a", "b"), client().sendRequest(RpcRequest("s1", "payloads")).values)
  }

  @Test
  fun `refreshSession records the refresh, and a refused one fails`() {
    client().refreshSession()
    assertNotNull(session.lastRefresh)
    // Refresh has no bare path, so the 403 caused by the wrong key is expected to reach the
    // caller.
    assertEquals(403, assertFailsWith<ErrorHttpResponseException> { client(key = "wrong").refreshSession() }.responseCode)
  }

  @Test
  fun `exchangeOneTimeToken answers a token the server then accepts, once`() {
    val anonymous = RemoteSessionClient(AnonymousSettings(url))
    val token = anonymous.exchangeOneTimeToken("once1").sessionToken
    // The exchange added this new token to the server's accepted tokens, so connect passes the 401
    // check.
    client(token = token).connect(Transport.DIRECT, "c1", null, null)
    assertEquals(setOf("c1"), session.clients.keys)
    // The server removed once1 on its first use, so the second exchange gets a 403.
    val refused = assertFailsWith<ErrorHttpResponseException> { anonymous.exchangeOneTimeToken("once1") }
    assertEquals(403, refused.responseCode)
  }

  @Test
  fun `a 404 becomes NotFoundException only with a session token`() {
    val unknown = RpcRequest("nope", "participants")
    // Only a 404 under a session token should become NotFoundException carrying the server's text.
    // Without a token, or for the 400 an unknown method causes, ErrorHttpResponseException stays.
    assertEquals("unknown session nope", assertFailsWith<NotFoundException> { client().sendRequest(unknown) }.message)
    assertEquals(404, assertFailsWith<ErrorHttpResponseException> { client(token = null).sendRequest(unknown) }.responseCode)
    assertEquals(400, assertFailsWith<ErrorHttpResponseException> { client().sendRequest(RpcRequest("s1", "x")) }.responseCode)
  }

  @Test
  fun `calls with the wrong settings or token state fail their require check`() {
    // Exchange is expected to refuse authenticated settings and anonymous ones holding a token,
    // and connect to refuse anonymous settings.
    assertFailsWith<IllegalArgumentException> { client().exchangeOneTimeToken("once1") }
    assertFailsWith<IllegalArgumentException> { RemoteSessionClient(AnonymousSettings(url, "token1")).exchangeOneTimeToken("once1") }
    assertFailsWith<IllegalArgumentException> {
      RemoteSessionClient(AnonymousSettings(url, "token1")).connect(Transport.DIRECT, "c1", null, null)
    }
  }
}
