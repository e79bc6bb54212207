/*
 * Sends remote-session calls to a server whose URI comes from the settings: connect, disconnect,
 * session refresh, RPC requests, payloads and one-time token exchange. Each call method builds a
 * request object for its call and passes that object's path, URL, method, body, headers and
 * timeout to the inherited send, along with a result mapper and the expected response class. Most
 * calls read the current session token first and run inside guarded, which turns an HTTP 404 into
 * NotFoundException when a token is present. Connect and disconnect fall back to a simpler retry
 * request after an IOException, and they log other failures instead of throwing. Precondition and
 * log messages come from an encoded string table in the companion object, which is decoded on
 * demand.
 */
package com.intellij.cwm.client

import com.intellij.cwm.remote.client.requests.ClientRequest
import com.intellij.cwm.remote.client.requests.ConnectRequest
import com.intellij.cwm.remote.client.requests.ConnectRetryRequest
import com.intellij.cwm.remote.client.requests.DisconnectRequest
import com.intellij.cwm.remote.client.requests.DisconnectWithSubjectRequest
import com.intellij.cwm.remote.client.requests.ExchangeTokenRequest
import com.intellij.cwm.remote.client.requests.RefreshRequest
import com.intellij.cwm.remote.client.requests.SendPayloadRequest
import com.intellij.cwm.remote.client.requests.SendRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

/**
 * The settings are typed as ClientSettings, but several methods check at runtime for the
 * AuthenticatedSettings or AnonymousSettings subtypes and choose their checks and request fields
 * from that.
 */
internal class RemoteSessionClient(private val settings: ClientSettings) : AbstractRpcClient(settings), ClientApi {
  /**
   * The URI is parsed again from settings.serverUrl() on every call, so a malformed URL fails each
   * request with URISyntaxException rather than once at construction.
   */
  @Throws(URISyntaxException::class)
  override fun getServerUri() = URI(settings.serverUrl())

  override fun connect(
    transport: Transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    val sessionToken = sessionToken()
    // This check runs before the try block, so a token combined with settings that are not
    // AuthenticatedSettings reaches the caller as IllegalArgumentException. The call is not logged
    // or retried in that case.
    require(sessionToken == null || settings is AuthenticatedSettings) {
      decryptString(
        434890260 - 17918,
        434890260 - 264,
        13820769880811L.toInt()
      )
    }
    try {
      val authenticatedSettings = settings as AuthenticatedSettings
      // The client moniker is sent only when both a token and a moniker exist. The subject moniker
      // is sent whenever it is non-null. For example, with no token and a moniker "a", the client
      // moniker field is null.
      val meta = ConnectRequest(
        getServerUri(),
        ConnectData(
          authenticatedSettings.sessionId(),
          authenticatedSettings.sessionKey(),
          transport,
          connectionClientId,
          if (sessionToken != null && connectedClientMoniker != null) Moniker(connectedClientMoniker) else null,
          if (connectedUserSubject != null) Moniker(connectedUserSubject) else null
        )
      )
      // The send call returns a pair, and only its first element is taken and then discarded.
      // Success is therefore shown only by the absence of an exception.
      guarded(sessionToken) {
        send(
          meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
          ConnectResultMapper(Serializers.get()),
          VoidResponse::class, meta.timeout()
        ).first
      }
    } catch (e: IOException) {
      // An IOException from the first attempt is logged at info level, and the method then falls
      // through to the retry request.
      logger.info(
        decryptString(
          434890260 - 17923,
          434890260 - 20612,
          13820769880811L.toInt()
        ), e
      )
      // The retry request carries only the transport and the client id, without the session id,
      // key or monikers. It is sent outside guarded, so a 404 arrives as
      // ErrorHttpResponseException. Because it runs inside a catch block, its own exceptions are
      // not caught by the Throwable branch below and reach the caller.
      val meta = ConnectRetryRequest(getServerUri(), ConnectRetryData(transport, connectionClientId))
      send(
        meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
        ConnectRetryResultMapper(Serializers.get()),
        VoidResponse::class, meta.timeout()
      )
    } catch (t: Throwable) {
      // Any other failure is logged at warn level and swallowed, including one that comes from
      // getServerUri inside the try block. Connect then returns normally, as if it had succeeded.
      logger.warn(
        decryptString(
          434890260 - 17924,
          434890260 - 142,
          13820769880811L.toInt()
        ), t
      )
    }
  }

  override fun disconnect(
    transport: Transport, connectionTimeMs: Long, disconnectReason: String,
    connectionClientId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?
  ) {
    // The flow mirrors connect: a precondition check, a full request with the session id, key and
    // monikers, and a reduced retry after an IOException.
    val sessionToken = sessionToken()
    require(sessionToken == null || settings is AuthenticatedSettings) {
      decryptString(
        1140833280 - 11509,
        -1140833280 - 9808,
        17286102541820L.toInt()
      )
    }
    try {
      val authenticatedSettings = settings as AuthenticatedSettings
      // The monikers follow the rule used in connect. The disconnected client moniker needs a
      // token, while the subject moniker needs only to be non-null.
      val meta = DisconnectWithSubjectRequest(
        getServerUri(),
        DisconnectWithSubjectData(
          authenticatedSettings.sessionId(),
          authenticatedSettings.sessionKey(),
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          if (sessionToken != null && disconnectedClientMoniker != null) Moniker(disconnectedClientMoniker) else null,
          if (disconnectedUserSubject != null) Moniker(disconnectedUserSubject) else null
        )
      )
      guarded(sessionToken) {
        send(
          meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
          DisconnectResultMapper(Serializers.get()),
          VoidResponse::class, meta.timeout()
        ).first
      }
    } catch (e: IOException) {
      logger.info(
        decryptString(
          1140833280 - 11512,
          -1140833280 - 16204,
          17286102541820L.toInt()
        ), e
      )
      // The fallback keeps the connection time and the reason but drops the session fields and
      // both monikers.
      val meta = DisconnectRequest(
        getServerUri(),
        DisconnectData(transport, connectionTimeMs, disconnectReason, connectionClientId)
      )
      send(
        meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
        DisconnectRetryResultMapper(Serializers.get()),
        VoidResponse::class, meta.timeout()
      )
    } catch (t: Throwable) {
      // Failures other than IOException are logged and swallowed, so callers cannot see that a
      // disconnect failed.
      logger.warn(
        decryptString(
          1140833280 - 11511,
          1140833280 + 13111,
          17286102541820L.toInt()
        ), t
      )
    }
  }

  /**
   * Unlike connect, this method has no settings check, so it works with any settings type. A
   * mapper result that is not a RequestResult fails with ClassCastException.
   */
  override fun sendRequest(request: RpcRequest): RequestResult {
    val sessionToken = sessionToken()
    val meta = SendRequest(getServerUri(), request)
    return guarded(sessionToken) {
      send(
        meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
        SendResultMapper(Serializers.get()),
        RequestResult::class, meta.timeout()
      ).first as RequestResult
    }
  }

  /**
   * The flow matches sendRequest, with a payload request and a PayloadResult response instead.
   */
  override fun sendPayload(request: PayloadData): PayloadResult {
    val sessionToken = sessionToken()
    val meta = SendPayloadRequest(getServerUri(), request)
    return guarded(sessionToken) {
      send(
        meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
        SendPayloadResultMapper(Serializers.get()),
        PayloadResult::class, meta.timeout()
      ).first as PayloadResult
    }
  }

  override fun refreshSession() {
    val sessionToken = sessionToken()
    // This check uses the same rule as connect and disconnect, but here no try block follows, so
    // every send failure reaches the caller.
    require(sessionToken == null || settings is AuthenticatedSettings) {
      decryptString(
        1611767790 + 3530,
        -1611767790 - 8463,
        121790775838543L.toInt()
      )
    }
    val authenticatedSettings = settings as AuthenticatedSettings
    val meta = RefreshRequest(
      getServerUri(),
      RefreshData(authenticatedSettings.sessionId(), authenticatedSettings.sessionKey())
    )
    guarded(sessionToken) {
      send(
        meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
        RefreshResultMapper(Serializers.get()),
        VoidResponse::class, meta.timeout()
      ).first
    }
  }

  override fun exchangeOneTimeToken(oneTimeToken: String): TokenResult {
    val oldSessionToken = sessionToken()
    // This check is stricter than the others: it needs both no current token and
    // AnonymousSettings, so a client that already holds a session cannot exchange again.
    require(oldSessionToken == null && settings is AnonymousSettings) {
      decryptString(
        1930398960 - (-17381).toChar().code,
        -1930398960 - -(-18052).toChar().code,
        63035304655396L.toInt()
      )
    }
    // The exchange runs outside guarded, so a 404 reaches the caller as the raw
    // ErrorHttpResponseException.
    val meta = ExchangeTokenRequest(getServerUri(), oneTimeToken)
    return send(
      meta.endpoint().path(), meta.url(), meta.method(), meta.body(), meta.headers(),
      ExchangeTokenResultMapper(Serializers.get()),
      TokenResult::class, meta.timeout()
    ).first as TokenResult
  }

  /**
   * Because TResp is reified, its class is available at runtime and is passed to send. This method
   * uses the generic mapper instead of a call-specific one.
   */
  private inline fun <reified TResp : Any> executeRequest(request: ClientRequest): TResp {
    val token = sessionToken()
    return guarded(token) {
      send(
        request.endpoint().path(), request.url(), request.method(), request.body(), request.headers(),
        GenericResultMapper(Serializers.get()),
        TResp::class, request.timeout()
      ).first as TResp
    }
  }

  // A 404 response while a session token is present is reported as NotFoundException
  private fun <T> guarded(token: String?, block: () -> T): T {
    // A NotFoundException is raised only for code 404 with a non-null token. Other codes, and a
    // 404 without a token, are rethrown unchanged. Exception types other than
    // ErrorHttpResponseException pass through untouched.
    return try {
      block()
    } catch (e: ErrorHttpResponseException) {
      throw if (e.responseCode == HttpURLConnection.HTTP_NOT_FOUND && token != null) NotFoundException(
        e.presentableMessage,
        e
      ) else e
    }
  }

  companion object {
    /**
     * Holds the table unpacked in init, one entry per slot. These entries are still encoded and
     * are decoded later by decryptString.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Caches decoded strings by index, filled lazily by decryptString. A null entry means the
     * string has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table from two blocks, each with its own key
    init {
      // There are 17 slots, filled in order from both blocks. If the blocks held more parts than
      // that, the array would overflow with an index error.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = "xxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx\rxxxxxxxxxxxxx"
      var dataLength = 223
      var partLength = '\r'.code
      // The offset starts at -1 so the first increment makes it 0. The first part's length comes
      // from partLength, not from the data.
      var offset = -1
      var key = 100
      var lastBlock = false
      // Each pass reads one part. The character right after a part gives the next part's length,
      // and the offset++ at the top skips over that length character.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + partLength).toCharArray()
        var index = 0
        do {
          // The mask cycles through seven values by position, and each character is XORed with key
          // XOR mask. For example, position 8 uses mask 22 because 8 % 7 is 1.
          val mask = when (index % 7) {
            0 -> 94
            1 -> 22
            2 -> 85
            3 -> 63
            4 -> 71
            5 -> 82
            else -> 24
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += partLength
        // While the offset is still inside the block, the next length is read and the loop
        // continues. Once past the end, the loop either switches to the second block or stops.
        if (offset < dataLength) {
          partLength = data[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        // The second block has its own data, length, first part length and key. The offset resets
        // to -1 so the same loop logic applies.
        lastBlock = true
        data = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
        dataLength = 54
        partLength = '6'.code
        offset = -1
        key = 46
      }
      encryptedStrings = strings
      // The cache starts empty and has the same size as the table, so the index computed in
      // decryptString addresses both arrays.
      decryptedStrings = arrayOfNulls(17)
    }

    // Strings are stored encrypted and decoded once, on first use
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The index is computed from id, key and a fixed constant and masked to 16 bits. It must
      // land in 0..16, or the array access throws.
      val index = (id xor key xor 0xffffeafe.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The shift is chosen from a 256-entry table by the low byte of the first character.
        // Because of the 0xff mask, only the value 255 reaches else.
        val shift = when (chars[0].code and 0xff) {
          0 -> 124
          1 -> 169
          2 -> 62
          3 -> 221
          4 -> 246
          5 -> 7
          6 -> 75
          7 -> 170
          8 -> 82
          9 -> 68
          10 -> 210
          11 -> 106
          12 -> 99
          13 -> 152
          14 -> 159
          15 -> 16
          16 -> 143
          17 -> 150
          18 -> 50
          19 -> 163
          20 -> 122
          21 -> 148
          22 -> 141
          23 -> 172
          24 -> 201
          25 -> 175
          26 -> 24
          27 -> 234
          28 -> 45
          29 -> 74
          30 -> 247
          31 -> 185
          32 -> 20
          33 -> 171
          34 -> 130
          35 -> 187
          36 -> 155
          37 -> 54
          38 -> 177
          39 -> 67
          40 -> 253
          41 -> 84
          42 -> 5
          43 -> 103
          44 -> 181
          45 -> 95
          46 -> 254
          47 -> 101
          48 -> 58
          49 -> 251
          50 -> 111
          51 -> 211
          52 -> 21
          53 -> 188
          54 -> 212
          55 -> 93
          56 -> 4
          57 -> 19
          58 -> 218
          59 -> 192
          60 -> 60
          61 -> 203
          62 -> 208
          63 -> 85
          64 -> 197
          65 -> 89
          66 -> 110
          67 -> 145
          68 -> 81
          69 -> 214
          70 -> 39
          71 -> 205
          72 -> 15
          73 -> 209
          74 -> 0
          75 -> 44
          76 -> 76
          77 -> 184
          78 -> 244
          79 -> 200
          80 -> 160
          81 -> 229
          82 -> 118
          83 -> 43
          84 -> 243
          85 -> 236
          86 -> 40
          87 -> 105
          88 -> 12
          89 -> 88
          90 -> 80
          91 -> 162
          92 -> 237
          93 -> 100
          94 -> 98
          95 -> 121
          96 -> 137
          97 -> 233
          98 -> 146
          99 -> 195
          100 -> 224
          101 -> 123
          102 -> 46
          103 -> 179
          104 -> 138
          105 -> 142
          106 -> 13
          107 -> 36
          108 -> 29
          109 -> 226
          110 -> 125
          111 -> 49
          112 -> 25
          113 -> 167
          114 -> 70
          115 -> 113
          116 -> 73
          117 -> 183
          118 -> 114
          119 -> 140
          120 -> 10
          121 -> 248
          122 -> 56
          123 -> 242
          124 -> 168
          125 -> 215
          126 -> 147
          127 -> 222
          128 -> 206
          129 -> 102
          130 -> 120
          131 -> 26
          132 -> 42
          133 -> 225
          134 -> 245
          135 -> 136
          136 -> 63
          137 -> 144
          138 -> 207
          139 -> 83
          140 -> 250
          141 -> 115
          142 -> 139
          143 -> 232
          144 -> 64
          145 -> 231
          146 -> 6
          147 -> 87
          148 -> 57
          149 -> 23
          150 -> 28
          151 -> 173
          152 -> 191
          153 -> 51
          154 -> 217
          155 -> 178
          156 -> 117
          157 -> 199
          158 -> 107
          159 -> 228
          160 -> 129
          161 -> 166
          162 -> 97
          163 -> 216
          164 -> 18
          165 -> 180
          166 -> 90
          167 -> 202
          168 -> 72
          169 -> 182
          170 -> 2
          171 -> 127
          172 -> 131
          173 -> 154
          174 -> 32
          175 -> 109
          176 -> 156
          177 -> 14
          178 -> 53
          179 -> 59
          180 -> 190
          181 -> 69
          182 -> 55
          183 -> 37
          184 -> 158
          185 -> 9
          186 -> 241
          187 -> 79
          188 -> 61
          189 -> 249
          190 -> 65
          191 -> 220
          192 -> 153
          193 -> 41
          194 -> 194
          195 -> 33
          196 -> 161
          197 -> 8
          198 -> 91
          199 -> 149
          200 -> 119
          201 -> 186
          202 -> 116
          203 -> 165
          204 -> 235
          205 -> 255
          206 -> 204
          207 -> 17
          208 -> 198
          209 -> 96
          210 -> 52
          211 -> 240
          212 -> 92
          213 -> 104
          214 -> 30
          215 -> 132
          216 -> 86
          217 -> 135
          218 -> 227
          219 -> 1
          220 -> 35
          221 -> 213
          222 -> 189
          223 -> 219
          224 -> 238
          225 -> 11
          226 -> 164
          227 -> 38
          228 -> 193
          229 -> 196
          230 -> 108
          231 -> 47
          232 -> 34
          233 -> 223
          234 -> 151
          235 -> 230
          236 -> 176
          237 -> 77
          238 -> 128
          239 -> 71
          240 -> 112
          241 -> 31
          242 -> 3
          243 -> 66
          244 -> 133
          245 -> 252
          246 -> 126
          247 -> 27
          248 -> 94
          249 -> 239
          250 -> 174
          251 -> 22
          252 -> 48
          253 -> 157
          254 -> 134
          else -> 78
        }
        // The even key comes from the low byte of seed XOR key, and the odd key from the next
        // byte. The shift is subtracted from each and wrapped into 0..255. For example, a byte of
        // 10 with shift 20 gives -10 + 256 = 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even positions use the even key and odd positions use the odd key. After each character,
        // its key is rotated right by 3 within 8 bits and XORed with the decoded character, so
        // each character depends on earlier ones of the same parity. The first character is
        // decoded too.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is interned and cached, so later calls with the same index skip the
        // loop.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
