/*
 * Holds what a client is built from: every kind has the server URL and an optional session token,
 * and AuthenticatedSettings adds a session id and key.
 */
package com.intellij.cwm.client

// Where the server is, and the session token the caller holds, if any
abstract class ClientSettings(private val serverUrl: String, private val sessionToken: String?) {
  fun serverUrl() = serverUrl
  fun sessionToken() = sessionToken
}

class AuthenticatedSettings(
  serverUrl: String,
  private val sessionId: String,
  private val sessionKey: String,
  sessionToken: String? = null
) : ClientSettings(serverUrl, sessionToken) {
  fun sessionId() = sessionId
  fun sessionKey() = sessionKey
}

class AnonymousSettings(serverUrl: String, sessionToken: String? = null) : ClientSettings(serverUrl, sessionToken)
