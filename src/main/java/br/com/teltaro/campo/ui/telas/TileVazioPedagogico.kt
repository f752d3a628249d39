/*
 * Provides small card pieces for dashboards and empty screens. Tile shows an icon, a bold one-line
 * value and a label that may wrap. VazioPedagogico is a centered card with a caller-supplied icon
 * slot, a title and an explanatory body. EmptyState builds on VazioPedagogico by wrapping an
 * ImageVector as its icon and adding an optional full-width action button below it.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.Marca

/** Peça de painel: ícone + valor + rótulo. */
@Composable
internal fun Tile(modifier: Modifier, icone: ImageVector, valor: String, rotulo: String) {
    // Size and placement come only from the caller's modifier; the inner column starts from a
    // fresh Modifier so it isn't applied twice.
    ElevatedCard(modifier = modifier) {
        // The 16dp padding sits inside the card, so the caller's modifier sets only the outer size
        // and position.
        Column(modifier = Modifier.padding(16.dp)) {
            // Decorative icon: a null description makes screen readers skip it, so the value and
            // label texts carry the meaning.
            Icon(imageVector = icone, contentDescription = null, tint = Marca.acento)
            Spacer(Modifier.height(6.dp))
            // The value is held to one line and cut with an ellipsis when too long, so a large
            // number can't push the tile taller.
            Text(
                text = valor,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The label has no line limit, so it may wrap.
            Text(
                text = rotulo,
                style = MaterialTheme.typography.bodySmall,
                color = Marca.suave
            )
        }
    }
}

/** Estado vazio pedagógico. */
@Composable
fun VazioPedagogico(icone: @Composable () -> Unit, titulo: String, corpo: String) {
    // The empty-state card always takes the full width and accepts no modifier, so callers place
    // it only through their parent layout.
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        // The 24dp inner padding and the horizontal centering apply to the icon, the title and the
        // body alike.
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The caller supplies the icon as a slot and sets its size and tint; the column
            // centers it.
            icone()
            // 8dp separates the icon from the title and 4dp separates the title from the body, so
            // the title sits closer to its text than to the icon.
            Spacer(Modifier.height(8.dp))
            Text(titulo, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                text = corpo,
                style = MaterialTheme.typography.bodyMedium,
                color = Marca.suave
            )
        }
    }
}

/** Estado vazio com a ação embaixo, quando há uma. */
@Composable
fun EmptyState(icone: ImageVector, titulo: String, corpo: String, onAcao: (() -> Unit)?, textoAcao: String) {
    Column {
        // The ImageVector is wrapped into the slot lambda with a null description, so the icon
        // stays decorative as in Tile.
        VazioPedagogico({ Icon(icone, contentDescription = null) }, titulo, corpo)
        // With a null onAcao no button is drawn and textoAcao is ignored. The 12dp top padding
        // matches the spacing OsListaTela uses for its own "Nova OS" button under VazioPedagogico.
        if (onAcao != null) OutlinedButton(onClick = onAcao, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text(textoAcao)
        }
    }
}
