/*
 * Serializable radio station whose computed properties turn its raw fields into a matching key and
 * display strings, plus a stable pseudo FM frequency derived from the name.
 */
package no.obvaza.radiojunkie.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class RadioStation(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val streamUrl: String,
    val country: String = "",
    val tags: String = "",
    val codec: String = "",
    val bitrateKbps: Int = 0,
    val isFavorite: Boolean = false,
    val faviconUrl: String = "",
    val bleedSample: Boolean = false,
) {
    val bitrate: Int
        get() = bitrateKbps

    /**
     * Stream URLs that differ only in letter case or outer whitespace give the same key.
     */
    val normalizedKey: String
        get() = streamUrl.trim().lowercase()

    val displaySubtitle: String
        get() {
            val parts = listOf(country.trim(), tags.trim()).filter { it.isNotEmpty() }
            return if (parts.isEmpty()) "Nettradio" else parts.joinToString(" · ")
        }

    val formatBadge: String
        get() {
            val clean = codec.trim().uppercase()
            return when {
                // For example, codec " mp3 " with bitrate 128 gives "MP3 · 128k".
                clean.isNotEmpty() && bitrate > 0 -> "$clean · ${bitrate}k"
                clean.isNotEmpty() -> clean
                bitrate > 0 -> "${bitrate}k"
                else -> ""
            }
        }

    val signalDescription: String
        get() {
            val parts = mutableListOf("DIREKTE")
            val clean = codec.trim().uppercase()
            if (clean.isNotEmpty()) parts.add(clean)
            if (bitrate > 0) parts.add("$bitrate kbps")
            return parts.joinToString("  /  ")
        }

    val dialFrequency: Float
        get() {
            var hash = 0
            for (b in name.toByteArray()) {
                hash = hash * 31 + (b.toInt() and 0xFF)
                // Masking to 15 bits after each step keeps hash non-negative and small enough that
                // the next multiply cannot overflow; name "A" ends at 65.
                hash = hash and 0x7fff
            }
            // hash % 99 spans 0 to 98, so results run from 88.1 to 107.7 in 0.2 steps; name "A"
            // gives 101.1.
            return 88.1f + (hash % 99) * 0.2f
        }
}
