/*
 * Draws a clickable step card for a guide: a title and a softer subtitle on the left, with
 * trailing content on the right. When no dismiss callback is given, the card ends in SeloRdc and
 * an arrow, and the whole surface opens the step. When a callback is given, a close button
 * replaces them, and its click is separate from the card's own aoAbrir click.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca

// A step card with a title, a subtitle and an optional trailing action.
// Without a dismiss action it shows the seal and an arrow instead.
@Composable
internal fun PassoDoGuia(titulo: String, subtitulo: String, aoAbrir: () -> Unit, aoDispensar: (() -> Unit)? = null) {
    // The whole flat surface is the tap target for aoAbrir. Both elevations are zero, so the card
    // stands apart only by the Marca.superficie color and the small shape.
    Surface(onClick = aoAbrir, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = Marca.superficie, contentColor = Marca.tinta, tonalElevation = 0.dp, shadowElevation = 0.dp) {
        // The dismiss IconButton brings its own inset around the icon, so the row keeps only 4dp
        // at the end; the arrow has no inset and needs the full 12dp.
        Row(Modifier.padding(start = 12.dp, end = if (aoDispensar == null) 12.dp else 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the text take all leftover width and pushes the trailing items to the
            // end edge. Vertical padding sits here, so the text sets the card height.
            Column(modifier = Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(titulo, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Text(subtitulo, color = Marca.suave, style = MaterialTheme.typography.bodySmall)
            }
            // The 8dp spacer keeps a gap between text that fills its width and the trailing items,
            // even when the title is long.
            Spacer(Modifier.width(8.dp))
            // The arrow has no description because it only hints at the card's own click.
            if (aoDispensar == null) { SeloRdc(); Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Marca.acento) }
            else IconButton(onClick = aoDispensar) { Icon(Icons.Default.Close, "Dispensar por agora") }
        }
    }
}
