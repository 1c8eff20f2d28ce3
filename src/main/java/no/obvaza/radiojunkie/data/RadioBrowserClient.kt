/*
 * Fetches radio station lists from the Radio Browser API and turns them into RadioStation values.
 * The three public queries only build a request path and pass it to fetchPath. fetchPath runs on
 * the IO dispatcher, tries the mirror hosts in list order and returns the first successful answer.
 * Each JSON entry is decoded into RemoteStation, then filtered, trimmed and deduplicated by stream
 * URL before reaching callers.
 */
package no.obvaza.radiojunkie.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import no.obvaza.radiojunkie.model.RadioStation

object RadioBrowserClient {
    /**
     * Order matters: de1 is always tried first, and later hosts are used only when an earlier one
     * fails or answers outside 2xx.
     */
    private val mirrors = listOf(
        "https://de1.api.radio-browser.info",
        "https://fi1.api.radio-browser.info",
        "https://at1.api.radio-browser.info"
    )

    /**
     * Unknown keys are skipped, so only the fields declared in RemoteStation are read from each
     * entry.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchLocalNorway(limit: Int = 40): List<RadioStation> = loadByCountry("NO", limit)

    suspend fun loadByCountry(country: String, limit: Int = 40): List<RadioStation> =
        fetchPath("/json/stations/bycountrycodeexact/${encode(country)}?limit=$limit&order=clickcount&reverse=true&hidebroken=true")

    suspend fun fetchPopular(limit: Int = 40): List<RadioStation> =
        fetchPath("/json/stations/topclick/$limit?hidebroken=true")

    suspend fun search(
        query: String? = null,
        tag: String? = null,
        countryCode: String? = null,
        limit: Int = 40
    ): List<RadioStation> {
        val params = mutableListOf(
            "limit=$limit",
            "order=clickcount",
            "reverse=true",
            "hidebroken=true"
        )
        // Null or blank filters add no parameter; values are trimmed, then form-encoded, so a
        // query of " jazz fm" becomes name=jazz+fm.
        if (!query.isNullOrBlank()) params += "name=${encode(query.trim())}"
        if (!tag.isNullOrBlank()) params += "tag=${encode(tag.trim())}"
        if (!countryCode.isNullOrBlank()) params += "countrycode=${encode(countryCode.trim())}"
        return fetchPath("/json/stations/search?${params.joinToString("&")}")
    }

    // Tries each mirror in turn; the last error is rethrown if none of them answers.
    private suspend fun fetchPath(path: String): List<RadioStation> = withContext(Dispatchers.IO) {
        var lastError: Exception? = null
        for (host in mirrors) {
            try {
                val connection = URL("$host$path").openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 7000
                connection.readTimeout = 9000
                connection.setRequestProperty("User-Agent", "RadioJunkieAndroid/1.0")
                // A non-2xx status releases the connection and skips this host without setting
                // lastError, so if every mirror answers that way the IllegalStateException below
                // is thrown.
                if (connection.responseCode !in 200..299) {
                    connection.disconnect()
                    continue
                }

                val text = connection.inputStream.bufferedReader().use { it.readText() }
                return@withContext json.decodeFromString(
                    ListSerializer(RemoteStation.serializer()),
                    text
                ).mapNotNull { remote ->
                    val streamUrl = remote.urlResolved.ifBlank { remote.url }.trim()
                    val name = remote.name.trim()
                    // An entry with no lastcheckok field is kept, because that field defaults to
                    // 1.
                    if (streamUrl.isEmpty() || name.isEmpty() || remote.lastcheckok != 1) return@mapNotNull null
                    if (!streamUrl.startsWith("http://") && !streamUrl.startsWith("https://")) return@mapNotNull null
                    // Tags keep only the first three non-empty items, e.g. "rock, ,pop,jazz,indie"
                    // gives "rock, pop, jazz"; distinctBy keeps the first of URLs differing only
                    // in case.
                    RadioStation(
                        name = name,
                        streamUrl = streamUrl,
                        country = remote.country.trim(),
                        tags = remote.tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(3).joinToString(", "),
                        codec = remote.codec.trim().uppercase(),
                        bitrateKbps = remote.bitrate,
                        faviconUrl = remote.favicon.trim()
                    )
                }.distinctBy { it.streamUrl.lowercase() }
            } catch (e: Exception) {
                // Any exception, including a JSON decode failure, is recorded and the next mirror
                // is tried.
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("Kunne ikke kontakte Radio Browser API")
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Every field has a default, so entries missing a field still decode instead of failing the
     * whole list.
     */
    @Serializable
    private data class RemoteStation(
        val name: String = "",
        val url: String = "",
        @SerialName("url_resolved") val urlResolved: String = "",
        val country: String = "",
        val tags: String = "",
        val codec: String = "",
        val bitrate: Int = 0,
        val favicon: String = "",
        val lastcheckok: Int = 1
    )
}
