/*
 * Sends one JSON POST to the identity API and returns the response body as text. The path is
 * resolved against the base URL and must stay within its origin and prefix. An optional
 * idempotency key and bearer token become headers.
 */
package me.quanebex.colorprism2.creation.core.identity

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class HttpIdentityApiPost(
    private val api: HttpIdentityApi,
    private val path: String,
    private val body: String,
    private val bearerToken: String? = null,
    private val idempotencyKey: String? = null,
) {
    fun send(): String {
        // The idempotency key is validated before anything is resolved or sent, so a bad key fails
        // without a network call.
        idempotencyKey?.let(api::validateIdempotencyKey)
        val endpoint = api.apiBaseUrl.resolve(path)
            ?: throw IllegalArgumentException("Invalid identity API path")
        // Resolving can move outside the base, for example with an absolute URL in path, so the
        // result is checked before any request is built.
        require(with(api) { endpoint.hasSameOriginAndPrefix(api.apiBaseUrl) }) { "Identity request escaped API origin" }
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toRequestBody(HttpIdentityApi.JSON_MEDIA_TYPE))
            .apply {
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                if (bearerToken != null) {
                    header("Authorization", "Bearer $bearerToken")
                }
            }
            .build()
        // use closes the response. A missing body reads as empty, and a failure status throws with
        // the error code taken from that body.
        api.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IdentityHttpException(response.code, with(api) { responseBody.errorCode() })
            }
            return responseBody
        }
    }
}
