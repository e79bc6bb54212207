/*
 * Makes one HTTP call for subclasses. send opens a connection to the URL and applies the method,
 * timeouts and headers. It adds a Bearer Authorization header when the settings hold a session
 * token, then writes the body. Any status of 400 or more throws ErrorHttpResponseException;
 * otherwise the response text goes through the given mapper and comes back with the status code.
 */
package com.intellij.cwm.client

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.HttpURLConnection
import java.net.URI
import kotlin.reflect.KClass

abstract class AbstractRpcClient(private val settings: ClientSettings) {
  protected val logger: Logger = LoggerFactory.getLogger(javaClass)

  protected fun sessionToken(): String? = settings.sessionToken()

  // One HTTP call; answers the response mapped to responseClass and the status code
  protected fun send(
    path: String, url: URI, method: String, body: String, headers: Map<String, String>,
    mapper: GenericResultMapper, responseClass: KClass<*>, timeout: Int
  ): Pair<Any, Int> {
    logger.debug("{} {}", method, path)
    val connection = url.toURL().openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = timeout
    connection.readTimeout = timeout
    headers.forEach(connection::setRequestProperty)
    // This is set after the caller's headers, so it replaces any Authorization header they passed.
    sessionToken()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toByteArray()) }
    val code = connection.responseCode
    if (code >= 400) {
      // A missing error stream gives an empty message rather than a null one.
      throw ErrorHttpResponseException(code, connection.errorStream?.reader()?.use { it.readText() } ?: "")
    }
    return mapper.map(connection.inputStream.reader().use { it.readText() }, responseClass) to code
  }
}
