/*
 * Draws a tappable chip showing a name, where the caller holds the marked state and receives its
 * inverse on each tap.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca

/**
 * Keeps no state of its own, so the look changes only once the caller passes the new marcado back
 * in.
 */
@Composable
fun ChipPraga(nome: String, marcado: Boolean, onMudar: (Boolean) -> Unit) {
    Surface(
        onClick = { onMudar(!marcado) }, shape = MaterialTheme.shapes.small,
        color = if (marcado) Marca.acentoSoft else Marca.superficie
    ) {
        // Long names stay on one unwrapped line, so every chip keeps the same height.
        Text(nome, Modifier.padding(horizontal = 10.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge,
            color = if (marcado) Marca.acento else Marca.suave,
            fontWeight = if (marcado) FontWeight.Bold else FontWeight.Normal,
            softWrap = false, maxLines = 1)
    }
}
