/*
 * Turns a free-text request into a ConciergeIntent by substring keyword matching, then fetches
 * stations through RadioBrowserClient and ranks them. recommend drives the flow: parse reads the
 * lowercased prompt, the first genre or else the decade becomes the search tag, and score orders
 * the results. The keyword tables are read-only, and their order decides which entry wins.
 */
package no.obvaza.radiojunkie.data

import no.obvaza.radiojunkie.model.RadioStation

object ConciergeEngine {

    /**
     * Each entry holds trigger words, the country code passed to the search and the label shown in
     * the summary; only the first matching entry in list order is used.
     */
    private val countryMap = listOf(
        Triple(listOf("japansk", "japan", "tokyo"), "JP", "Japan"),
        Triple(listOf("norsk", "norge", "norway", "oslo"), "NO", "Norge"),
        Triple(listOf("britisk", "england", "london", "uk", "storbritannia"), "GB", "Storbritannia"),
        Triple(listOf("amerikansk", "usa", "new york"), "US", "USA"),
        Triple(listOf("fransk", "frankrike", "paris"), "FR", "Frankrike"),
        Triple(listOf("tysk", "tyskland", "berlin"), "DE", "Tyskland"),
        Triple(listOf("svensk", "sverige"), "SE", "Sverige"),
        Triple(listOf("dansk", "danmark"), "DK", "Danmark"),
        Triple(listOf("italiensk", "italia"), "IT", "Italia"),
        Triple(listOf("spansk", "spania"), "ES", "Spania"),
        Triple(listOf("brasiliansk", "brasil"), "BR", "Brasil"),
    )

    /**
     * Canonical names are what score looks for in station text, and every entry whose triggers
     * appear is added, so "chillhop" yields both lofi and ambient.
     */
    private val genreMap = listOf(
        "progressive rock" to listOf("progressiv rock", "prog rock", "progrock", "progressive rock"),
        "punk" to listOf("punk", "pønk", "oi!", "hardcore", "skatepunk"),
        "jazz" to listOf("jazz"),
        "classical" to listOf("klassisk", "classical", "symfoni"),
        "rock" to listOf("rock"),
        "metal" to listOf("metal", "metall", "heavy"),
        "lofi" to listOf("lo-fi", "lofi", "chillhop", "beats"),
        "ambient" to listOf("ambient", "rolig", "avslappende", "chill"),
        "jpop" to listOf("j-pop", "jpop", "anime"),
        "electronic" to listOf("elektronisk", "electronic", "synth", "techno", "house"),
        "blues" to listOf("blues"),
        "soul" to listOf("soul", "funk"),
        "reggae" to listOf("reggae", "ska", "dub"),
        "folk" to listOf("folk", "visemusikk", "country"),
        "indie" to listOf("indie", "alternativ"),
    )

    private val decades = listOf(
        "60s" to listOf("60-tall", "60s", "1960"),
        "70s" to listOf("70-tall", "70s", "1970"),
        "80s" to listOf("80-tall", "80s", "1980"),
        "90s" to listOf("90-tall", "90s", "1990"),
    )

    fun parse(prompt: String): ConciergeIntent {
        val p = prompt.lowercase()
        var countryCode: String? = null
        var countryLabel: String? = null
        val country = countryMap.firstOrNull { (keys, _, _) -> keys.any { p.contains(it) } }
        if (country != null) {
            countryCode = country.second
            countryLabel = country.third
        }

        val genres = mutableListOf<String>()
        for ((canonical, keys) in genreMap) {
            // Plain rock is dropped once progressive rock is already listed, which works only
            // because progressive rock comes first in genreMap; "prog rock fra 70-tall" gives
            // genres [progressive rock] and decade 70s.
            if (keys.any { p.contains(it) } && !(canonical == "rock" && genres.contains("progressive rock"))) {
                genres += canonical
            }
        }

        val decade = decades.firstOrNull { (_, keys) -> keys.any { p.contains(it) } }?.first
        val avoidTalk = listOf("uten prat", "lite prat", "uten for mye prat", "no talk", "bare musikk", "only music")
            .any { p.contains(it) }
        val preferHiFi = listOf("hi-fi", "hifi", "flac", "tapsfri", "høy kvalitet", "high bitrate")
            .any { p.contains(it) }

        return ConciergeIntent(
            countryCode = countryCode,
            countryLabel = countryLabel,
            genres = genres,
            decade = decade,
            avoidTalk = avoidTalk,
            preferHiFi = preferHiFi,
        )
    }

    /**
     * Sums fixed weights: 35 per genre and 25 for the decade found in name, tags or country, -50
     * or +15 for talk avoidance, hi-fi bonuses, and 10 for 128 kbps or more; a FLAC jazz station
     * at 320 kbps, for a jazz hi-fi request, scores 35+45+20+10 = 110.
     */
    fun score(station: RadioStation, intent: ConciergeIntent): Int {
        var score = 0
        val hay = "${station.name} ${station.tags} ${station.country}".lowercase()
        for (g in intent.genres) if (hay.contains(g)) score += 35
        intent.decade?.let { if (hay.contains(it)) score += 25 }
        if (intent.avoidTalk) {
            if (listOf("talk", "news", "nyheter", "speech", "spoken", "sport").any { hay.contains(it) }) score -= 50
            else score += 15
        }
        if (intent.preferHiFi) {
            if (station.codec.contains("FLAC", true)) score += 45
            if (station.bitrate >= 256) score += 20
        }
        if (station.bitrate >= 128) score += 10
        return score
    }

    suspend fun recommend(prompt: String): Pair<ConciergeIntent, List<RadioStation>> {
        val intent = parse(prompt)
        val primaryTag = intent.genres.firstOrNull() ?: intent.decade
        var pool = runCatching {
            // The raw prompt is sent as free text only when neither a tag nor a country was
            // recognised; any exception leaves the pool empty.
            RadioBrowserClient.search(
                query = if (primaryTag == null && intent.countryCode == null) prompt else null,
                tag = primaryTag,
                countryCode = intent.countryCode,
                limit = 40,
            )
        }.getOrElse { emptyList() }

        // Broader fallback on the tag alone when the first search found nothing
        if (pool.isEmpty() && primaryTag != null) {
            // This retry drops the country filter and asks for fewer stations.
            pool = runCatching {
                RadioBrowserClient.search(tag = primaryTag, limit = 30)
            }.getOrElse { emptyList() }
        }

        // The sort is stable, so stations with equal scores keep their search order; at most 20
        // are returned.
        val ranked = pool
            .sortedByDescending { score(it, intent) }
            .take(20)

        return intent to ranked
    }
}
