/*
 * Lists the browser tabs in declaration order, each with a Norwegian and an English label; label
 * picks one through AppLanguage.t.
 */
package no.obvaza.radiojunkie.ui

enum class BrowserTab(
    val labelNo: String,
    val labelEn: String
) {
    SAVED("Mine kanaler", "My Stations"),
    OI("Oi!", "Oi!"),
    CONCIERGE("Concierge", "Concierge"),
    DISCOVERY("Oppdaget", "Discovered"),
    LOCAL("Lokale", "Local"),
    POPULAR("Populære", "Popular"),
    SEARCH("Søk", "Search"),
    PODCASTS("Podcaster", "Podcasts"),
    HISTORY("Historikk", "History");

    fun label(lang: AppLanguage) =
        lang.t(labelNo, labelEn)
}
