/*
 * Chooses between Norwegian and English interface text: t returns whichever of the two given
 * strings matches the entry, and fromCode maps a stored code back to an entry.
 */
package no.obvaza.radiojunkie.ui

import java.util.Locale

enum class AppLanguage(
    val code: String,
    val shortLabel: String,
    val displayName: String
) {
    NO(
        code = "no",
        shortLabel = "NO",
        displayName = "Norsk"
    ),
    EN(
        code = "en",
        shortLabel = "EN",
        displayName = "English"
    );

    fun t(
        norwegian: String,
        english: String
    ): String {
        return when (this) {
            NO -> norwegian
            EN -> english
        }
    }

    companion object {
        fun systemDefault(): AppLanguage {
            // Lowercasing with the root locale keeps the match free of device casing rules; any
            // language other than no, nb or nn gives EN.
            val systemCode = Locale.getDefault().language.lowercase(Locale.ROOT)

            return when (systemCode) {
                "no", "nb", "nn" -> NO
                else -> EN
            }
        }

        /**
         * A null or unknown code, such as "de", falls back to systemDefault instead of failing.
         */
        fun fromCode(code: String?): AppLanguage {
            return entries.firstOrNull { language ->
                language.code == code
            } ?: systemDefault()
        }
    }
}
