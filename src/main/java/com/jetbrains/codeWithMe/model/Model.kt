/*
 * Defines the JSON shapes exchanged with the session server as data classes, all read and written
 * through the single Kotlin-aware Jackson mapper that Serializers holds. The retry and bare
 * disconnect shapes drop the session id, key and monikers that their full forms carry.
 */
package com.jetbrains.codeWithMe.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

// How a client reaches the session
enum class Transport { DIRECT, RELAY }

/**
 * Jackson serializes this as an object with a value field, not as a bare string.
 */
data class Moniker(val value: String)

data class ConnectData(
  val sessionId: String,
  val sessionKey: String,
  val transport: Transport,
  val connectionClientId: String,
  val clientMoniker: Moniker?,
  val userSubject: Moniker?
)

data class ConnectRetryData(val transport: Transport, val connectionClientId: String)

data class DisconnectWithSubjectData(
  val sessionId: String,
  val sessionKey: String,
  val transport: Transport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String,
  val clientMoniker: Moniker?,
  val userSubject: Moniker?
)

data class DisconnectData(
  val transport: Transport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String
)

data class RefreshData(val sessionId: String, val sessionKey: String)

data class RpcRequest(val sessionId: String, val method: String)

data class RequestResult(val values: List<String>)

data class PayloadData(val sessionId: String, val payload: String)

data class PayloadResult(val index: Int)

data class TokenResult(val sessionToken: String)

object Serializers {
  /**
   * jacksonObjectMapper registers the Kotlin module, which lets these classes be read through
   * their constructors even though none has a no-argument one.
   */
  private val mapper = jacksonObjectMapper()

  fun get(): ObjectMapper = mapper
}
