/*
 * Holds the preferences parsed from a prompt and renders them as a short summary line.
 */
package no.obvaza.radiojunkie.data

data class ConciergeIntent(
    val countryCode: String? = null,
    val countryLabel: String? = null,
    val genres: List<String> = emptyList(),
    val decade: String? = null,
    val avoidTalk: Boolean = false,
    val preferHiFi: Boolean = false,
) {
    val summary: String
        get() {
            val parts = mutableListOf<String>()
            countryLabel?.let { parts += "Land: $it" }
            if (genres.isNotEmpty()) parts += "Sjanger: ${genres.joinToString(", ")}"
            decade?.let { parts += "Tiår: $it" }
            if (avoidTalk) parts += "Lite prat"
            if (preferHiFi) parts += "Hi-Fi"
            // Parts are joined with a middle dot, e.g. country Norge and genre jazz give "Land:
            // Norge · Sjanger: jazz"; with nothing set the text is "Generelt søk".
            return parts.joinToString(" · ").ifEmpty { "Generelt søk" }
        }
}
