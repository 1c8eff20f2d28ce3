/*
 * Draws the save toggle glyph for a station row, where the single isSaved flag switches the icon,
 * the screen-reader label and the tint together.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun StationRowSaveIcon(isSaved: Boolean, theme: JunkieTheme) {
    // A saved station shows a star in the accent colour labelled "Lagret", and an unsaved one
    // shows a plus in secondary ink labelled "Lagre".
    Icon(
        imageVector = if (isSaved) Icons.Filled.Star else Icons.Default.Add,
        contentDescription = if (isSaved) "Lagret" else "Lagre",
        modifier = Modifier.size(17.dp),
        tint = if (isSaved) theme.accent else theme.secondaryInk,
    )
}
