/*
 * Holds the app's built-in stations as two read-only lists of RadioStation values that are written
 * out by hand. defaultStations puts eight entries with country Norway ahead of four international
 * streams. punkStations gathers eleven punk-oriented streams from several countries. Nothing here
 * checks that a URL answers or that a stated codec or bitrate matches the real stream. Ids are
 * unique within each list and across both, so code that keys on id can merge the two lists without
 * collisions.
 */
package no.obvaza.radiojunkie.model

/**
 * Kotlin creates an object singleton lazily and thread-safely on first access, so both lists are
 * built once per process and every caller sees the same instances. The object has no lookup
 * helpers, so a caller that wants one station must search a list itself, for example
 * defaultStations.firstOrNull { it.id == "fip" }.
 */
object StationPresets {
    /**
     * Entries keep their declaration order: the eight Norway entries, all AAC at 192 kbps, come
     * first. bleedSample = true is set on the first six Norway entries and on rp-flac. The other
     * five entries leave it out and take whatever default RadioStation declares. rp-flac is the
     * only lossless codec and has the highest bitrate in either list, 1411. Tags is one
     * comma-separated string rather than a list, so a genre match needs a split on ", " or a
     * substring test. "Jazz" appears in nrk-jazz, fip and jazz24.
     */
    val defaultStations = listOf(
        RadioStation(
            id = "nrk-p1",
            name = "NRK P1",
            streamUrl = "https://lyd.nrk.no/nrk_radio_p1_ostlandssendingen_aac_h",
            country = "Norway",
            tags = "Nyheter, Musikk",
            codec = "AAC",
            bitrateKbps = 192,
            bleedSample = true,
        ),
        RadioStation(
            id = "nrk-p2",
            name = "NRK P2",
            streamUrl = "https://lyd.nrk.no/nrk_radio_p2_aac_h",
            country = "Norway",
            tags = "Kultur, Samfunn",
            codec = "AAC",
            bitrateKbps = 192,
            bleedSample = true,
        ),
        RadioStation(
            id = "nrk-p3",
            name = "NRK P3",
            streamUrl = "https://lyd.nrk.no/nrk_radio_p3_aac_h",
            country = "Norway",
            tags = "Pop, Indie, Ny musikk",
            codec = "AAC",
            bitrateKbps = 192,
            bleedSample = true,
        ),
        RadioStation(
            id = "nrk-p13",
            name = "NRK P13",
            streamUrl = "https://lyd.nrk.no/nrk_radio_p13_aac_h",
            country = "Norway",
            tags = "Rock, Alternativ",
            codec = "AAC",
            bitrateKbps = 192,
            bleedSample = true,
        ),
        RadioStation(
            id = "nrk-klassisk",
            name = "NRK Klassisk",
            streamUrl = "https://lyd.nrk.no/nrk_radio_klassisk_aac_h",
            country = "Norway",
            tags = "Klassisk",
            codec = "AAC",
            bitrateKbps = 192,
            bleedSample = true,
        ),
        RadioStation(
            id = "nrk-jazz",
            name = "NRK Jazz",
            streamUrl = "https://lyd.nrk.no/nrk_radio_jazz_aac_h",
            country = "Norway",
            tags = "Jazz",
            codec = "AAC",
            bitrateKbps = 192,
            bleedSample = true,
        ),
        RadioStation(
            id = "nrk-folkemusikk",
            name = "NRK Folkemusikk",
            streamUrl = "https://lyd.nrk.no/nrk_radio_folkemusikk_aac_h",
            country = "Norway",
            tags = "Folkemusikk, Tradisjon",
            codec = "AAC",
            bitrateKbps = 192,
        ),
        RadioStation(
            id = "nrk-nyheter",
            name = "NRK Alltid Nyheter",
            streamUrl = "https://lyd.nrk.no/nrk_radio_alltid_nyheter_aac_h",
            country = "Norway",
            tags = "Nyheter",
            codec = "AAC",
            bitrateKbps = 192,
        ),
        // International Hi-Fi / Lossless streams
        RadioStation(
            id = "rp-flac",
            name = "Radio Paradise (FLAC Hi-Fi)",
            streamUrl = "https://stream.radioparadise.com/flac",
            country = "USA",
            tags = "Eclectic, Hi-Fi, Lossless, Rock",
            codec = "FLAC",
            bitrateKbps = 1411,
            bleedSample = true,
        ),
        RadioStation(
            id = "somafm-groove",
            name = "SomaFM Groove Salad",
            streamUrl = "https://ice2.somafm.com/groovesalad-256-mp3",
            country = "USA",
            tags = "Ambient, Downtempo, Lo-Fi",
            codec = "MP3",
            bitrateKbps = 256,
        ),
        RadioStation(
            id = "fip",
            name = "FIP",
            streamUrl = "https://icecast.radiofrance.fr/fip-hifi.aac",
            country = "France",
            tags = "Eclectic, Jazz, World",
            codec = "AAC",
            bitrateKbps = 192,
        ),
        RadioStation(
            id = "jazz24",
            name = "Jazz24",
            streamUrl = "https://live.wostreaming.net/direct/ppm-jazz24aac-ibc1",
            country = "USA",
            tags = "Jazz",
            codec = "AAC",
            bitrateKbps = 128,
        ),
    )

    /**
     * None of these eleven entries sets bleedSample, so each takes RadioStation's default. Eight
     * are MP3, two are AAC and one is "AAC+". Codec is free text, so an exact string comparison
     * treats "AAC+" and "AAC" as different values. Bitrates are 128 or 192, except
     * ska-punk-twotone at 320. Country is also free text and includes "International", which names
     * no country, so grouping by country gives it a bucket of its own.
     */
    val punkStations = listOf(
        RadioStation(
            id = "punk-fm-uk",
            name = "Punk FM (London '77)",
            streamUrl = "https://stream.laut.fm/punk",
            country = "United Kingdom",
            tags = "UK Punk, '77 Punk, Oi!",
            codec = "MP3",
            bitrateKbps = 128,
        ),
        RadioStation(
            id = "radiobob-punk",
            name = "RADIO BOB! Punk",
            streamUrl = "https://streams.radiobob.de/bob-punk/mp3-192/streams.radiobob.de/",
            country = "Germany",
            tags = "Punk, Punk Rock, Classic Punk",
            codec = "MP3",
            bitrateKbps = 192,
        ),
        RadioStation(
            id = "rock-antenne-punk",
            name = "Rock Antenne — Punk Rock",
            streamUrl = "https://mp3channels.webradio.rockantenne.de/punkrock.aac",
            country = "Germany",
            tags = "Punk Rock, Skatepunk",
            codec = "AAC",
            bitrateKbps = 128,
        ),
        RadioStation(
            id = "punkrockradio-ca",
            name = "PunkRockRadio.ca",
            streamUrl = "https://stream.radio.co/s904013bb1/listen",
            country = "Canada",
            tags = "Punk, Post-Punk, Indie Punk",
            codec = "AAC",
            bitrateKbps = 192,
        ),
        RadioStation(
            id = "punkrockers-radio",
            name = "Punkrockers Radio",
            streamUrl = "http://stream.punkrockers-radio.de:8000/mp3",
            country = "Germany",
            tags = "Punk, Ska, Post-Hardcore",
            codec = "MP3",
            bitrateKbps = 192,
        ),
        RadioStation(
            id = "bigr-80s-punk",
            name = "Big R Radio — 80s Punk Rock",
            streamUrl = "https://bigrradio.cdnstream1.com/5218_128",
            country = "USA",
            tags = "80s Punk, Classic Punk",
            codec = "MP3",
            bitrateKbps = 128,
        ),
        RadioStation(
            id = "rtw-punk",
            name = "Rock The World — Punk Rock",
            streamUrl = "https://drive.uber.radio/uber/rtwpunk/icecast.audio",
            country = "United Kingdom",
            tags = "Punk Rock, '77 Punk",
            codec = "MP3",
            bitrateKbps = 128,
        ),
        RadioStation(
            id = "punk-fm-hardcore",
            name = "PUNK FM Hardcore",
            streamUrl = "https://sapircast.caster.fm:11309/OsZpV",
            country = "Estonia",
            tags = "Hardcore, Punk, Ska",
            codec = "MP3",
            bitrateKbps = 128,
        ),
        RadioStation(
            id = "punk-irratia",
            name = "Punk Irratia",
            streamUrl = "https://punkirratia.net:8443/punk",
            country = "Spain",
            tags = "Street Punk, Hardcore, Oi!",
            codec = "MP3",
            bitrateKbps = 192,
        ),
        RadioStation(
            id = "ska-punk-twotone",
            name = "Ska Punk / Two-Tone",
            streamUrl = "http://203.0.113.10:8000/skapunk",
            country = "International",
            tags = "Ska Punk, Two-Tone, Oi!",
            codec = "AAC+",
            bitrateKbps = 320,
        ),
        RadioStation(
            id = "postpunk-fm",
            name = "Post-Punk FM",
            streamUrl = "http://stream.laut.fm/postpunk",
            country = "Germany",
            tags = "Post-Punk, New Wave",
            codec = "MP3",
            bitrateKbps = 128,
        ),
    )
}
