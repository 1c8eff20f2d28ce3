/*
 * Fetches podcast data over HTTP on the IO dispatcher: a fixed list of shows, a keyword search
 * that builds shows from a JSON search response, and an episode loader that streams a show's RSS
 * feed through an XML pull parser. Curated entries and search results are both PodcastShow values,
 * and fetchEpisodes reads only their feedUrl and title. A response outside 2xx gives an empty list
 * rather than an error, while connection and JSON errors reach the caller.
 */
package no.obvaza.radiojunkie.data

import android.util.Xml
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import no.obvaza.radiojunkie.model.PodcastEpisode
import no.obvaza.radiojunkie.model.PodcastShow
import org.xmlpull.v1.XmlPullParser

object PodcastClient {
    /**
     * Fixed entries with stable ids; unlike search results they set no artwork URL.
     */
    val curatedShows: List<PodcastShow> = listOf(
        PodcastShow(
            id = "nrk-oppdatert",
            title = "Oppdatert",
            creator = "NRK",
            feedUrl = "https://podkast.nrk.no/program/oppdatert.rss"
        ),
        PodcastShow(
            id = "nrk-abels-taarn",
            title = "Abels tårn",
            creator = "NRK",
            feedUrl = "https://podkast.nrk.no/program/abels_taarn.rss"
        ),
        PodcastShow(
            id = "nrk-hele-historien",
            title = "Hele historien",
            creator = "NRK",
            feedUrl = "https://podkast.nrk.no/program/hele_historien.rss"
        ),
        PodcastShow(
            id = "nrk-ekko",
            title = "Ekko — samfunnspodden",
            creator = "NRK",
            feedUrl = "https://podkast.nrk.no/program/ekko_-_et_aktuelt_samfunnsprogram.rss"
        ),
        PodcastShow(
            id = "nrk-p3-dok",
            title = "P3 Dokumentar",
            creator = "NRK P3",
            feedUrl = "https://podkast.nrk.no/program/p3_dokumentar.rss"
        ),
        PodcastShow(
            id = "darknet-diaries",
            title = "Darknet Diaries",
            creator = "Jack Rhysider",
            feedUrl = "https://podcast.darknetdiaries.com"
        ),
        PodcastShow(
            id = "99pi",
            title = "99% Invisible",
            creator = "Roman Mars",
            feedUrl = "https://feeds.simplecast.com/BqbsxVfO"
        )
    )

    suspend fun searchShows(query: String): List<PodcastShow> = withContext(Dispatchers.IO) {
        // The trimmed query is form-encoded so spaces and '&' cannot break the query string, e.g.
        // " hele historien " becomes "hele+historien".
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val url = "https://itunes.apple.com/search?term=$encoded&media=podcast&limit=20"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 7000
        conn.readTimeout = 9000
        conn.setRequestProperty("User-Agent", "RadioJunkieAndroid/1.0")
        val code = conn.responseCode
        // A failed status looks the same to the caller as a search with no matches.
        if (code !in 200..299) {
            conn.disconnect()
            return@withContext emptyList()
        }

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val root = json.parseToJsonElement(body).jsonObject

        // A response without a "results" array ends in an empty list through orEmpty.
        root["results"]?.jsonArray
            ?.mapNotNull { item ->
                val obj = item.jsonObject
                // Entries lacking a feed URL or a name are dropped; artist and artwork fall back
                // to empty strings.
                val feedUrl = obj["feedUrl"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val title = obj["collectionName"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val artist = obj["artistName"]?.jsonPrimitive?.content ?: ""
                val art = obj["artworkUrl100"]?.jsonPrimitive?.content ?: ""
                PodcastShow(title = title, creator = artist, feedUrl = feedUrl, artworkUrl = art)
            }
            .orEmpty()
    }

    /**
     * Episodes come back in feed order, at most limit of them.
     */
    suspend fun fetchEpisodes(show: PodcastShow, limit: Int = 25): List<PodcastEpisode> = withContext(Dispatchers.IO) {
        val url = show.feedUrl
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "RadioJunkieAndroid/1.0")

        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            return@withContext emptyList()
        }

        val results = ArrayList<PodcastEpisode>()
        conn.inputStream.use { stream ->
            val parser = Xml.newPullParser()
            // With namespaces off, prefixed tags keep names like "itunes:duration" as written,
            // which is why that literal is matched below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser take the charset from the XML declaration or the
            // stream.
            parser.setInput(stream, null)

            var inItem = false
            var title = ""
            var mediaUrl = ""
            var published = ""
            var duration = ""

            var event = parser.eventType
            // Parsing stops as soon as limit episodes are collected, so the rest of the feed is
            // never read.
            while (event != XmlPullParser.END_DOCUMENT && results.size < limit) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        // Lowercasing with Locale.ROOT makes "pubDate" match "pubdate" whatever
                        // the device locale.
                        when (parser.name.lowercase(Locale.ROOT)) {
                            "item" -> {
                                // Fields are reset per item so values from the previous item
                                // cannot carry over; tags outside an item, such as the channel
                                // title, are ignored through inItem.
                                inItem = true
                                title = ""
                                mediaUrl = ""
                                published = ""
                                duration = ""
                            }
                            "title" -> if (inItem && title.isEmpty()) title = safeNextText(parser)
                            "enclosure" -> if (inItem && mediaUrl.isEmpty()) {
                                // Only the first enclosure in an item is used.
                                mediaUrl = parser.getAttributeValue(null, "url").orEmpty()
                            }
                            "pubdate" -> if (inItem && published.isEmpty()) {
                                // For a date with a two-digit day, 16 characters keep the weekday,
                                // day, month and year and drop the time and zone.
                                published = safeNextText(parser).take(16)
                            }
                            "duration", "itunes:duration" -> if (inItem && duration.isEmpty()) duration = safeNextText(parser)
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        if (parser.name.equals("item", ignoreCase = true) && inItem) {
                            // Items without a title or media URL are skipped and do not count
                            // toward limit.
                            if (title.isNotBlank() && mediaUrl.isNotBlank()) {
                                results.add(
                                    PodcastEpisode(
                                        showTitle = show.title,
                                        title = title.trim(),
                                        audioUrl = mediaUrl.trim(),
                                        pubDate = published.trim(),
                                        duration = duration.trim()
                                    )
                                )
                            }
                            // Cleared even for skipped items, so stray tags before the next item
                            // are ignored.
                            inItem = false
                        }
                    }
                }
                // After nextText the parser sits on the element's end tag, so next() moves past
                // it.
                event = parser.next()
            }
        }
        results
    }

    /**
     * nextText throws when an element holds child elements or is malformed; returning "" leaves
     * that field empty so a later tag of the same name can still fill it.
     */
    private fun safeNextText(parser: XmlPullParser): String {
        return try {
            parser.nextText()
        } catch (_: Throwable) {
            ""
        }
    }

    private val json = Json { ignoreUnknownKeys = true }
}
