/*
 * Codec filter choices, each carrying its own display label.
 */
package no.obvaza.radiojunkie.model

enum class AudioCodecFilter(val label: String) {
    ALL("Alle"),
    FLAC("FLAC"),
    AAC("AAC"),
    MP3("MP3"),
    OGG("OGG")
}
