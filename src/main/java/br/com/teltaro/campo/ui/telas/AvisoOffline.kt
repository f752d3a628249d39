/*
 * Shows two inline status widgets in Compose: an animated warning card with an optional retry
 * button, and a row with a small spinner and a message. AvisoOffline owns the show/hide animation
 * and delegates the card's inner content to AvisoOfflineConteudo, so both read the same texto and
 * aoTentar.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca

@Composable
fun AvisoOffline(
    visivel: Boolean,
    texto: String,
    aoTentar: (() -> Unit)? = null
) {
    // While visivel is false, nothing is laid out. Turning it true fades the card in while it
    // slides vertically, and turning it false only fades it out before it leaves the layout.
    AnimatedVisibility(
        visible = visivel,
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut()
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
        ) {
            // Card de alerta (Material 3)
            Surface(
                color = Marca.acentoSoft,
                shape = MaterialTheme.shapes.small,
                modifier = Modifier.fillMaxWidth()
            ) {
                AvisoOfflineConteudo(texto, aoTentar)
            }
            // The 10dp gap sits inside the animated block, so it appears and disappears with the
            // card instead of leaving empty space when hidden.
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
private fun AvisoOfflineConteudo(texto: String, aoTentar: (() -> Unit)?) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.padding(12.dp)
    ) {
        Text("Aviso", style = MaterialTheme.typography.labelMedium, color = Marca.acento)
        Text(texto, style = MaterialTheme.typography.bodySmall)
        // The retry button is shown only when aoTentar is non-null. Zero content padding keeps its
        // label flush with the text above.
        aoTentar?.let { onTry ->
            TextButton(
                onClick = onTry,
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
            ) { Text("Tentar novamente") }
        }
    }
}

@Composable
fun CarregandoInline(texto: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
    ) {
        // The thin 18dp spinner is sized to sit level with bodySmall text in the row.
        CircularProgressIndicator(
            strokeWidth = 2.dp,
            modifier = Modifier.size(18.dp),
            color = Marca.acento
        )
        Spacer(Modifier.width(10.dp))
        Text(texto, style = MaterialTheme.typography.bodySmall, color = Marca.suave)
    }
}
