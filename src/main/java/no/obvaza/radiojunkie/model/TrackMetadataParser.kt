/*
 * Splits a raw stream-title string into an optional artist and a title. It trims the string, drops
 * a short prefix ending in ": " that holds no dash separator, then tries dash separators and finally
 * a trailing ", " part.
 */
package no.obvaza.radiojunkie.model

object TrackMetadataParser {

    data class ParsedTrack(val artist: String?, val title: String)

    private val separators = listOf(" — ", " – ", " - ")

    fun parse(raw: String): ParsedTrack {
        val r = raw.trim()
        if (r.isEmpty()) return ParsedTrack(null, "")

        // Strip a short "Show Name: " prefix, e.g. "Show Name: Artist - Title"
        val colonIdx = r.indexOf(": ")
        /**
         * The prefix is dropped only when colonIdx is in 1..39 and no dash separator comes before
         * it. "Morning: A - B" (index 7) becomes "A - B", but "A - B: Live" and a string that starts
         * with ": " are kept whole.
         */
        val prefixHasSeparator = separators.any { r.take(colonIdx.coerceAtLeast(0)).contains(it) }
        val body = if (colonIdx in 1..39 && !prefixHasSeparator) r.substring(colonIdx + 2).trim() else r

        // Try " — ", " – " and " - " separators, in that order
        for (sep in separators) {
            // limit = 2 splits at the first match only, so "A - B - C" gives artist "A" and title
            // "B - C".
            val parts = body.split(sep, limit = 2)
            if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                return ParsedTrack(artist = parts[0].trim(), title = parts[1].trim())
            }
        }

        // "Title, Artist": split at the last ", " and accept the right-hand part
        // as artist only when it is at most 60 characters long.
        val commaIdx = body.lastIndexOf(", ")
        if (commaIdx > 0 && commaIdx + 2 < body.length) {
            val left = body.substring(0, commaIdx).trim()
            val right = body.substring(commaIdx + 2).trim()
            if (left.isNotEmpty() && right.isNotEmpty() && right.length <= 60) {
                return ParsedTrack(artist = right, title = left)
            }
        }

        /**
         * If no separator matches, artist is null and the whole body becomes the title.
         */
        return ParsedTrack(artist = null, title = body)
    }
}
