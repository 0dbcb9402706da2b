/*
 * Sends HTTP calls to the one server address that validUrl accepts, taken from Vault, and rewrites
 * each path through route before connecting. request is the shared text and JSON path that get,
 * list and postJson build on, while upload and photo open their own connections for raw bytes. A
 * status outside success becomes ApiError, and every connection is disconnected in a finally
 * block.
 */
package kr.dalsavel.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class Api(private val vault: Vault) {
    // Maps legacy "/api/..." paths onto the platform or business API prefixes.
    fun route(path: String): String = when {
        path.startsWith("/api/platform/") || path.startsWith("/api/business/") -> path
        path == "/api/auth/login" -> "/api/platform/auth/login"
        path.startsWith("/api/") -> "/api/business/" + path.removePrefix("/api/")
        else -> path
    }

    fun request(method: String, path: String, body: JSONObject? = null): String {
        // A failed check throws IllegalArgumentException before any connection is opened.
        require(validUrl(vault.url)) { "앱 연결 주소를 확인하세요." }
        val connection = URL(vault.url + route(path)).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        // An empty token sends no Authorization header at all, so unauthenticated calls such as
        // login still work.
        if (vault.token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer ${vault.token}")
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, so a missing body yields an empty string rather than a
            // crash.
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // An empty or non-JSON error body makes the JSONObject constructor throw, so the
                // status-code message is used instead.
                val message = try {
                    JSONObject(raw).s("error", "서버 오류 ($code)")
                } catch (e: Exception) {
                    "서버 오류 ($code)"
                }
                throw ApiError(code, message)
            }
            return raw
        } finally {
            connection.disconnect()
        }
    }

    fun get(path: String) = JSONObject(request("GET", path))
    /**
     * The response must be a JSON array, otherwise parsing throws.
     */
    fun list(path: String) = JSONArray(request("GET", path)).objects()

    @Throws(IOException::class, ApiError::class)
    fun upload(job: String, bytes: ByteArray, mime: String) {
        // The limit is 10,485,760 bytes and is checked before the address.
        require(bytes.size <= 10 * 1024 * 1024) { "사진은 10MB 이하로 선택하세요." }
        require(validUrl(vault.url)) { "서버 주소를 확인하세요." }
        val connection = URL(vault.url + route("/api/jobs/$job/photos")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = false
        // Unlike request, this header is sent even when the token is empty.
        connection.setRequestProperty("Authorization", "Bearer ${vault.token}")
        connection.setRequestProperty("Content-Type", mime)
        connection.doOutput = true
        // Fixed-length streaming sends a Content-Length of bytes.size and lets the body stream out
        // without being buffered whole.
        connection.setFixedLengthStreamingMode(bytes.size)
        try {
            connection.outputStream.use { it.write(bytes) }
            if (connection.responseCode !in 200..299) {
                throw ApiError(connection.responseCode, connection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "사진 업로드 실패")
            }
        } finally {
            connection.disconnect()
        }
    }
    fun photo(id: String): ByteArray {
        require(validUrl(vault.url))
        val connection = URL(vault.url + route("/api/photos/$id")).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Bearer ${vault.token}")
        try {
            // Only exactly 200 counts as success here, not the whole 2xx range.
            if (connection.responseCode != 200) throw ApiError(connection.responseCode, "사진을 불러오지 못했습니다.")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        // Only the single fixed server address is accepted.
        fun validUrl(value: String) = value == "https://api.app-server.example"
    }
}

/**
 * A POST whose success body is not a JSON object throws while parsing.
 */
fun postJson(api: Api, path: String, body: JSONObject) = JSONObject(api.request("POST", path, body))
