package com.intellij.remoteDev.downloader.exceptions

import java.io.IOException

// An HTTP error status; presentableMessage is the server's error text
class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) :
  IOException("HTTP $responseCode: $presentableMessage")
