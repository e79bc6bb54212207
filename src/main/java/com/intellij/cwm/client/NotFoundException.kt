/*
 * An IOException carrying the given message and cause; the tests expect it for a 404.
 */
package com.intellij.cwm.client

import java.io.IOException

class NotFoundException(message: String, cause: Throwable) : IOException(message, cause)
