/*
 * Draws the small delete glyph for a station row, tinted with the theme's subdued ink and labelled
 * "Fjern" for screen readers.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun StationRowDeleteIcon(theme: JunkieTheme) {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Fjern",
        modifier = Modifier.size(16.dp),
        tint = theme.subduedInk,
    )
}
