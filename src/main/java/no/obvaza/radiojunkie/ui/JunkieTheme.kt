/*
 * Defines the selectable colour themes, each a fixed palette with a stable id and a display label.
 * Screens read the colour fields directly from the chosen entry. fromId turns a stored id back
 * into an entry, so the id strings must stay unchanged for saved choices to keep resolving.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.ui.graphics.Color

/**
 * fromId compares the id exactly, including case. The label is shown as written and is not passed
 * through AppLanguage, so it does not change with the language setting.
 */
enum class JunkieTheme(
    val id: String,
    val label: String,
    val canvasBackground: Color,
    val ambientGlow: Color,
    val panel: Color,
    val accent: Color,
    val secondaryAccent: Color,
    val accentButtonInk: Color,
    val primaryInk: Color,
    val secondaryInk: Color,
    val subduedInk: Color,
    val edge: Color
) {
    /**
     * WALNUT is also the entry returned for any id that matches no theme.
     */
    WALNUT(
        id = "walnut",
        label = "Valnøtt",
        canvasBackground = Color(0xFF17120F),
        ambientGlow = Color(0x735C361A),
        panel = Color(0xFF221B15),
        accent = Color(0xFFDEAB5C),
        secondaryAccent = Color(0xFFCC3D2E),
        accentButtonInk = Color(0xFF241408),
        primaryInk = Color(0xFFF7F0E0),
        secondaryInk = Color(0xFFBDB096),
        subduedInk = Color(0xFF8A7866),
        edge = Color(0x1FFFEBD0)
    ),
    NEON(
        id = "neon",
        label = "Neon",
        canvasBackground = Color(0xFF0B0D16),
        ambientGlow = Color(0x6B0D476B),
        panel = Color(0xFF131625),
        accent = Color(0xFF00E5FF),
        secondaryAccent = Color(0xFFFF3B80),
        accentButtonInk = Color(0xFF08121F),
        primaryInk = Color(0xFFEDF5FF),
        secondaryInk = Color(0xFF9EB0D1),
        subduedInk = Color(0xFF6E80A3),
        edge = Color(0x2466D9FF)
    ),
    KAWAII(
        id = "kawaii",
        label = "Tokyo Pop",
        canvasBackground = Color(0xFF170E1D),
        ambientGlow = Color(0x52F559A6),
        panel = Color(0xFF23172D),
        accent = Color(0xFFFF75B3),
        secondaryAccent = Color(0xFF5CE8C7),
        accentButtonInk = Color(0xFF290D1F),
        primaryInk = Color(0xFFFFF2FA),
        secondaryInk = Color(0xFFD6B8DB),
        subduedInk = Color(0xFF9E82AD),
        edge = Color(0x2EFFA6D6)
    ),
    LOFI(
        id = "lofi",
        label = "Lo-Fi Vinyl",
        canvasBackground = Color(0xFF12111D),
        ambientGlow = Color(0x4DFF8A66),
        panel = Color(0xFF1D1B2D),
        accent = Color(0xFFFF946B),
        secondaryAccent = Color(0xFFB38AFF),
        accentButtonInk = Color(0xFF211429),
        primaryInk = Color(0xFFFAF0E8),
        secondaryInk = Color(0xFFC4BADB),
        subduedInk = Color(0xFF8C85AB),
        edge = Color(0x29CCADFF)
    ),
    PUNK(
        id = "punk",
        label = "Punk '77",
        canvasBackground = Color(0xFF0F0D10),
        ambientGlow = Color(0x5CEB1F38),
        panel = Color(0xFF1B181D),
        accent = Color(0xFFF2293D),
        secondaryAccent = Color(0xFF3DF05C),
        accentButtonInk = Color.White,
        primaryInk = Color(0xFFFAF5F0),
        secondaryInk = Color(0xFFC7BDC2),
        subduedInk = Color(0xFF8A808A),
        edge = Color(0x3DF5384D)
    );

    /**
     * Only KAWAII, LOFI and PUNK report true. WALNUT and NEON report false, and any new entry also
     * reports false unless it is added to this check.
     */
    val hasMascots: Boolean
        get() = this == KAWAII || this == LOFI || this == PUNK

    companion object {
        /**
         * Returns the first entry whose id equals the argument. For example, "neon" finds NEON,
         * while "Neon" matches nothing and yields WALNUT.
         */
        fun fromId(id: String): JunkieTheme =
            entries.firstOrNull { it.id == id } ?: WALNUT
    }
}
