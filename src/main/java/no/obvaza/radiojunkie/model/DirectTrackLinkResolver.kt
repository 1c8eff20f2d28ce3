/*
 * Opens a found track in a streaming app. resolveAndOpen runs resolveDirectUrl off the main thread
 * and uses the track's search URL whenever it yields null. resolveDirectUrl chains two HTTP
 * lookups through fetchJsonString: the first result's URL feeds the second query. Each lookup
 * turns every failure into null, so the chain stops early without throwing.
 */
package no.obvaza.radiojunkie.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolves a [DiscoveredTrack] to a direct play URL on the target streaming service,
 * by asking the **Odesli / song.link API** (api.song.link), which maps between
 * Spotify ↔ Apple Music ↔ YouTube Music ↔ Tidal.
 *
 * Flow:
 *  1. iTunes Search API gives us an Apple Music track URL for the song.
 *  2. If the target IS Apple Music, that's the link we want.
 *  3. Otherwise Odesli takes the Apple Music URL and returns links to every
 *     other platform — we pick the Spotify / YouTube Music / Tidal one.
 *
 * No API keys are sent to either endpoint.
 */
object DirectTrackLinkResolver {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Open the track on [service], resolving a direct link if possible and
     * falling back to a search URL otherwise.
     */
    suspend fun resolveAndOpen(
        context: Context,
        track: DiscoveredTrack,
        service: StreamingService
    ) {
        // resolveDirectUrl makes blocking network calls, so it runs on the IO dispatcher; a null
        // from either lookup selects the search-URL fallback.
        val targetUrl = withContext(Dispatchers.IO) {
            resolveDirectUrl(track, service)
        } ?: track.fallbackSearchUrl(service)

        val uri = Uri.parse(targetUrl)
        // Picks the first entry in service.packageNames that the package manager knows.
        // getPackageInfo throws for an unknown package, and runCatching turns that into a skip.
        val installedPackage = service.packageNames.firstOrNull {
            runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            installedPackage?.let { setPackage(it) }
        }
        // If the launch pinned to the package throws, the retry drops setPackage so any handler of
        // the URI can open it. A failure of that retry is swallowed, so the method never throws
        // from launching.
        val launched = runCatching { context.startActivity(intent); true }.getOrDefault(false)
        if (!launched) {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /** Returns a direct track URL on [service], or null if none found. */
    fun resolveDirectUrl(track: DiscoveredTrack, service: StreamingService): String? {
        // Step 1 — find an Apple Music URL for the track via iTunes Search API.
        val encodedQuery = URLEncoder.encode(track.cleanedSearchQuery, "UTF-8")
        // Only the top search hit is used, so a poor first match gives a wrong link rather than
        // null.
        val itunesUrl = "https://itunes.apple.com/search?term=$encodedQuery&entity=song&limit=1"
        val appleMusicUrl = fetchJsonString(itunesUrl) { root ->
            root["results"]?.jsonArray?.firstOrNull()?.jsonObject
                ?.get("trackViewUrl")?.jsonPrimitive?.content
        } ?: return null

        // Step 2 — if target is Apple Music, we already have an exact link.
        if (service == StreamingService.APPLE_MUSIC) return appleMusicUrl

        // Step 3 — ask Odesli for the matching link on the target platform.
        val odesliUrl = "https://api.song.link/v1-alpha.1/links?url=${URLEncoder.encode(appleMusicUrl, "UTF-8")}"
        // These strings are the keys looked up under linksByPlatform in the Odesli response.
        val platformKey = when (service) {
            StreamingService.SPOTIFY -> "spotify"
            StreamingService.TIDAL -> "tidal"
            StreamingService.YOUTUBE_MUSIC -> "youtubeMusic"
            StreamingService.APPLE_MUSIC -> "appleMusic"
        }
        // This returns null when the response has no entry for platformKey or that entry lacks a
        // url field.
        return fetchJsonString(odesliUrl) { root ->
            root["linksByPlatform"]?.jsonObject
                ?.get(platformKey)?.jsonObject
                ?.get("url")?.jsonPrimitive?.content
        }
    }

    /**
     * Performs a blocking GET, parses the body as a JSON object and passes it to extract. Any
     * exception, such as a timeout, malformed JSON or a non-object root, becomes null via
     * getOrNull.
     */
    private fun fetchJsonString(url: String, extract: (JsonObject) -> String?): String? {
        return runCatching {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 6_000
                setRequestProperty("User-Agent", "RadioJunkieAndroid/1.0")
            }
            val code = connection.responseCode
            // runCatching is inline, so this return exits fetchJsonString with null for any
            // non-2xx status, after the connection is released.
            if (code !in 200..299) {
                connection.disconnect()
                return null
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val root = json.parseToJsonElement(body).jsonObject
            extract(root)
        }.getOrNull()
    }
}
