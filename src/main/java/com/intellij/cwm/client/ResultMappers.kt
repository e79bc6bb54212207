/*
 * Turns response text into result objects: GenericResultMapper reads JSON into the requested class
 * with Jackson, and the aliases are all names for that one class.
 */
package com.intellij.cwm.client

import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.reflect.KClass

// The answer of a call that has no body
object VoidResponse

// Maps a JSON response body to the class asked for
class GenericResultMapper(private val serializer: ObjectMapper) {
  fun map(body: String, responseClass: KClass<*>): Any =
    if (responseClass == VoidResponse::class) VoidResponse else serializer.readValue(body, responseClass.java)
}

typealias ConnectResultMapper = GenericResultMapper
typealias ConnectRetryResultMapper = GenericResultMapper
typealias DisconnectResultMapper = GenericResultMapper
typealias DisconnectRetryResultMapper = GenericResultMapper
typealias SendResultMapper = GenericResultMapper
typealias SendPayloadResultMapper = GenericResultMapper
typealias RefreshResultMapper = GenericResultMapper
typealias ExchangeTokenResultMapper = GenericResultMapper
