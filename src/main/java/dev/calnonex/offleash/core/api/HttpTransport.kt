package dev.calnonex.offleash.core.api

/**
 * Synchronous HTTP as the clients need it. Every status comes back as it
 * came; a network failure throws.
 */
interface HttpTransport {
    fun get(url: String, headers: Map<String, String>): HttpResponse

    fun post(url: String, headers: Map<String, String>, body: String): HttpResponse

    /** POST of an already form-encoded [formBody] (`a=1&b=2`). */
    fun postForm(url: String, headers: Map<String, String>, formBody: String): HttpResponse
}

data class HttpResponse(val status: Int, val body: String)
